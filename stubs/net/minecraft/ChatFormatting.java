// Stand-in for the game's chat formatting codes (stubs/): only what MelneTra uses.
package net.minecraft;

import java.util.regex.Pattern;

public enum ChatFormatting {
    DARK_GRAY(0x555555),
    BLUE(0x5555FF),
    WHITE(0xFFFFFF),
    GRAY(0xAAAAAA),
    RED(0xFF5555);

    /** A section sign followed by a formatting code (colours 0-f, styles k-o, reset r). */
    private static final Pattern CODES = Pattern.compile("(?i)\u00A7[0-9A-FK-OR]");

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }

    public static String stripFormatting(String text) {
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }
}
