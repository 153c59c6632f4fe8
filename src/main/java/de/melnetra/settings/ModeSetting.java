package de.melnetra.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.List;

/** One of a fixed list of modes; values outside the list are rejected. */
public class ModeSetting extends Setting<String> {

    private final List<String> modes;

    public ModeSetting(String name, String description, String defaultMode, String... modes) {
        super(name, description, defaultMode);
        this.modes = List.of(modes);
    }

    public List<String> getModes() {
        return modes;
    }

    public boolean is(String mode) {
        return get().equals(mode);
    }

    /** Moves to the next or previous mode, wrapping around at either end. */
    public void cycle(boolean forward) {
        int index = modes.indexOf(get());
        // floorMod wraps backwards too: index 0 of 3 modes goes to 2. A current mode not in the
        // list gives index -1, so forward lands on the first mode.
        int next = Math.floorMod(index + (forward ? 1 : -1), modes.size());
        set(modes.get(next));
    }

    @Override
    protected String normalize(String requested) {
        // Returning get() makes set see no change, so an unknown mode, also one loaded from a
        // profile, is ignored. The match is case-sensitive.
        return modes.contains(requested) ? requested : get();
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(get());
    }

    @Override
    protected String parse(JsonElement json) {
        return json.isJsonPrimitive() && json.getAsJsonPrimitive().isString() ? json.getAsString() : null;
    }
}
