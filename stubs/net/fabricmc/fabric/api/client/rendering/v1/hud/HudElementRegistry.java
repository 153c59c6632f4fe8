// Stand-in for Fabric API's HUD element registry (stubs/): only what MelneTra uses.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * The HUD layers in drawing order, starting with the vanilla ones; of those the stand-in's action bar
 * and boss bars draw their text, the others draw nothing.
 */
public final class HudElementRegistry {
    private HudElementRegistry() {
    }

    private static final List<Map.Entry<Identifier, HudElement>> ELEMENTS = new ArrayList<>();

    static {
        // Only these five vanilla layers exist here, while the game has more, such as the hotbar;
        // indexOf throws for any id not listed.
        for (Identifier id : List.of(VanillaHudElements.CROSSHAIR, VanillaHudElements.BOSS_BAR,
                VanillaHudElements.SCOREBOARD, VanillaHudElements.OVERLAY_MESSAGE, VanillaHudElements.CHAT)) {
            ELEMENTS.add(Map.entry(id, (graphics, delta) -> { }));
        }
        ELEMENTS.set(indexOf(VanillaHudElements.BOSS_BAR), Map.entry(VanillaHudElements.BOSS_BAR,
                (graphics, delta) -> Minecraft.getInstance().gui.hud.getBossOverlay().extractRenderState(graphics)));
        ELEMENTS.set(indexOf(VanillaHudElements.OVERLAY_MESSAGE), Map.entry(VanillaHudElements.OVERLAY_MESSAGE,
                (graphics, delta) -> Minecraft.getInstance().gui.hud.extractOverlayMessage(graphics)));
    }

    public static synchronized void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        ELEMENTS.add(indexOf(beforeThis), Map.entry(id, element));
    }

    public static synchronized void addLast(Identifier id, HudElement element) {
        ELEMENTS.add(Map.entry(id, element));
    }

    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        int index = indexOf(id);
        ELEMENTS.set(index, Map.entry(id, replacer.apply(ELEMENTS.get(index).getValue())));
    }

    /** The elements in drawing order (for the host). */
    public static synchronized List<Map.Entry<Identifier, HudElement>> elements() {
        return List.copyOf(ELEMENTS);
    }

    private static int indexOf(Identifier id) {
        for (int i = 0; i < ELEMENTS.size(); i++) {
            if (ELEMENTS.get(i).getKey().equals(id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No HUD element " + id);
    }
}
