// Stand-in for the game's mutable chat component (stubs/): only what MelneTra uses.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

/** Own text and style plus appended siblings, which inherit the style where they set nothing. */
public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    /** Attributes set in {@code style} replace this component's; the others stay. */
    public MutableComponent withStyle(Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        this.style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        this.style = style.withColor(rgb);
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    /**
     * Characters come out in logical order here, with no bidirectional reordering; the game passes
     * the text through the current language, which can reorder right-to-left scripts.
     */
    @Override
    public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        parts.add(FormattedCharSequence.forward(text, style));
        for (Component sibling : siblings) {
            FormattedCharSequence inner = sibling.getVisualOrderText();
            parts.add(sink -> inner.accept((position, s, codepoint) -> sink.accept(position, s.applyTo(style), codepoint)));
        }
        return FormattedCharSequence.composite(parts);
    }
}
