// Stand-in for the game's key binding (stubs/): only what MelneTra uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** A binding to one key or mouse button, with its pressed state. */
public class KeyMapping {
    /** The bound key (read by KeyMappingHelper.getBoundKeyOf). */
    public InputConstants.Key key;
    private boolean down;

    public KeyMapping(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
