package de.melnetra.hud;

import com.google.gson.JsonObject;

import de.melnetra.MelneTra;
import de.melnetra.gui.screens.HudEditorScreen;
import de.melnetra.hud.elements.WatermarkElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Owns all HUD elements and renders them on top of the game.
 *
 * Registration order is render order: first registered draws below.
 */
public final class HUDManager {

    /**
     * Insertion order is kept, so render order and file order follow registration.
     */
    private final Map<String, HUDElement> elements = new LinkedHashMap<>();
    private final WatermarkElement watermark = new WatermarkElement();

    public HUDManager() {
        // The watermark is always registered first and so draws below every other element.
        register(watermark);
    }

    public void register(HUDElement element) {
        // IDs are the keys in the saved file, so a duplicate would make two elements share one
        // entry.
        if (elements.containsKey(element.getId())) {
            throw new IllegalStateException("Duplicate HUD element id: " + element.getId());
        }
        elements.put(element.getId(), element);
    }

    public List<HUDElement> getElements() {
        // Returns a copy, so later registrations do not show up in a list already handed out.
        return Collections.unmodifiableList(new ArrayList<>(elements.values()));
    }

    public HUDElement get(String id) {
        return elements.get(id);
    }

    /**
     * Draws all enabled elements. Errors are isolated per element: a failing
     * element is logged and hidden so it cannot take the rest of the overlay down.
     */
    public void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // nothing is drawn while the HUD setting is off or the vanilla HUD is hidden
        if (!MelneTra.get().settings().hudVisibility.isEnabled()) {
            return;
        }
        if (mc.gui.hud.isHidden()) {
            return;
        }
        if (mc.gui.screen() instanceof HudEditorScreen) {
            // the editor screen renders its own preview
            return;
        }

        // Advanced only when elements are actually drawn here, not on the early returns above.
        HUDElement.beginFrame();

        int sw = g.guiWidth();
        int sh = g.guiHeight();
        for (HUDElement element : elements.values()) {
            if (!element.isActive() || !element.hasContent()) {
                continue;
            }
            try {
                element.render(g, sw, sh, false);
            } catch (Throwable t) {
                MelneTra.LOGGER.error("Failed to render HUD element {}", element.getId(), t);
                element.setVisible(false);
            }
        }
    }

    public void resetAll() {
        for (HUDElement element : elements.values()) {
            element.reset();
        }
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        for (HUDElement element : elements.values()) {
            json.add(element.getId(), element.toJson());
        }
        return json;
    }

    public void fromJson(JsonObject json) {
        // every element is reset to its baseline, even those absent from the
        // file, so no value from a previous load survives
        for (HUDElement element : elements.values()) {
            // A missing entry or one that is not an object passes null, which resets that element
            // to its defaults.
            JsonObject e = json != null && json.has(element.getId()) && json.get(element.getId()).isJsonObject()
                    ? json.getAsJsonObject(element.getId()) : null;
            element.fromJson(e);
        }
    }
}
