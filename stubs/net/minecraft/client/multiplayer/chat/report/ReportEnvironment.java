// Stand-in for the game's report environment (stubs/): only what MelneTra uses.
package net.minecraft.client.multiplayer.chat.report;

public final class ReportEnvironment {
    private ReportEnvironment() {
    }

    /** The environment of a report made from this client. */
    public static ReportEnvironment local() {
        return new ReportEnvironment();
    }
}
