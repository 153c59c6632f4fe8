// Stand-in for the game's chat component (stubs/): only what MelneTra uses.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The stand-in has no language table, so a translatable text reads as its key (as a missing translation does). */
    static MutableComponent translatable(String key) {
        return new MutableComponent(key);
    }

    /**
     * Ignores the arguments; the game keeps them.
     */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** The text of this component followed by that of its siblings. */
    @Override
    String getString();

    MutableComponent copy();

    FormattedCharSequence getVisualOrderText();
}
