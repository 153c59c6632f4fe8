// Stand-in for the game's key event (stubs/): only what MelneTra uses.
package net.minecraft.client.input;

/** A key press: USB-HID usage id and GLFW-style modifier bits (1 shift, 2 control). */
public record KeyEvent(int key, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & 2) != 0;
    }

    /** Enter, Space or keypad Enter. */
    public boolean isSelection() {
        return key == 40 || key == 44 || key == 88;
    }

    /** Control+V. */
    public boolean isPaste() {
        return key == 25 && hasControlDown();
    }

    /** Control+A. */
    public boolean isSelectAll() {
        return key == 4 && hasControlDown();
    }

    /** Arrow up. */
    public boolean isUp() {
        return key == 82;
    }

    /** Arrow down. */
    public boolean isDown() {
        return key == 81;
    }
}
