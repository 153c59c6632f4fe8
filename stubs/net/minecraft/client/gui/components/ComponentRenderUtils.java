// Stand-in for the game's component wrapping helper (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ComponentRenderUtils {
    private ComponentRenderUtils() {
    }

    public static List<FormattedCharSequence> wrapComponents(Component text, int maxWidth, Font font) {
        return font.split(text, maxWidth);
    }
}
