// Stand-in for the game's common components (stubs/): only what MelneTra uses.
package net.minecraft.network.chat;

public final class CommonComponents {
    private CommonComponents() {
    }

    public static final Component EMPTY = Component.empty();
}
