// Stand-in for the game's text input manager (stubs/): only what MelneTra uses.
package com.mojang.blaze3d.platform;

/** Tracks which widget currently receives text input (null when none). */
public class TextInputManager {
    public Object active;

    public void startTextInput(Object owner) {
        active = owner;
    }

    public void stopTextInput(Object owner) {
        if (active == owner) active = null;
    }
}
