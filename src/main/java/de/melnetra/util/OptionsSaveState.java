package de.melnetra.util;

/** Global flag marking that the options are currently being saved. */
public final class OptionsSaveState {

    /** Whether a save of the options is in progress. */
    public static boolean saving;

    private OptionsSaveState() {
    }
}
