package de.melnetra.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ColorSetting;
import de.melnetra.settings.NumberSetting;
import de.melnetra.settings.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A movable, resizable, individually configurable overlay element.
 *
 * Position is stored relative to the free screen space (fraction of
 * screen minus element size), so elements stay on screen at any GUI
 * scale and in fullscreen vs. windowed mode.
 */
public abstract class HUDElement {

    /**
     * Fetched when the class loads, so the client instance must already exist before any element
     * is created.
     */
    protected static final Minecraft mc = Minecraft.getInstance();

    public static final int PADDING = 4;

    private final String id;
    private final String displayName;
    private final double defaultX;
    private final double defaultY;

    private double relX;
    private double relY;
    private boolean visible = true;
    private boolean defaultVisible = true;
    // the module owning this element - elements only draw while it is enabled
    private de.melnetra.modules.Module owner;

    /**
     * Scale runs from 0.5x to 3x in steps of 0.05.
     */
    public final NumberSetting scale = new NumberSetting("Scale", "Size of the element", 1.0, 0.5, 3.0, 0.05).suffix("x");
    public final ColorSetting textColor = new ColorSetting("Text Color", "Main text colour", 0xFFFFFFFF, false);
    public final BooleanSetting accentLabel = new BooleanSetting("Accent Labels",
            "Draw labels in the accent colour", true);
    public final BooleanSetting textShadow = new BooleanSetting("Text Shadow", "Draw a shadow behind the text", true);
    public final BooleanSetting background = new BooleanSetting("Background", "Draw a background box", true);
    public final ColorSetting backgroundColor = new ColorSetting("Background Color",
            "Background colour and transparency", 0x90101014, true);
    public final BooleanSetting rounded = new BooleanSetting("Rounded", "Rounded background corners", true);
    public final BooleanSetting border = new BooleanSetting("Border", "Draw a border around the element", false);
    public final ColorSetting borderColor = new ColorSetting("Border Color", "Colour of the border", 0xFF8B5CF6, true);
    public final BooleanSetting dropShadow = new BooleanSetting("Drop Shadow", "Soft shadow behind the box", false);

    /**
     * Holds the shared settings followed by those added via setting(); this order is the order
     * used for reset and persistence.
     */
    private final List<Setting<?>> settings = new ArrayList<>();

    // frame counter, advanced at the start of every HUD frame
    private static int frame;

    /**
     * Must be called once before the elements are drawn each frame; otherwise the size and line
     * caches keep returning last frame's values.
     */
    public static void beginFrame() {
        frame++;
    }

    protected static int frame() {
        return frame;
    }

    // width and height are queried several times per frame, so they are
    // measured once per frame and cached
    private int sizeFrame = -1;
    private int cachedWidth;
    private int cachedHeight;

    private void measure() {
        // At most one getWidth/getHeight call per frame; a change in content within the same frame
        // is not seen until the next beginFrame.
        if (sizeFrame == frame) {
            return;
        }
        cachedWidth = getWidth();
        cachedHeight = getHeight();
        sizeFrame = frame;
    }

    protected HUDElement(String id, String displayName, double defaultX, double defaultY) {
        this.id = id;
        this.displayName = displayName;
        this.defaultX = defaultX;
        this.defaultY = defaultY;
        this.relX = defaultX;
        this.relY = defaultY;
        // Subclasses add their own settings afterwards through setting(), so the shared ones
        // always come first.
        settings.addAll(List.of(scale, textColor, accentLabel, textShadow, background, backgroundColor, rounded, border,
                borderColor, dropShadow));
        // sub-settings hide while their parent toggle is off
        backgroundColor.visibleWhen(background::isEnabled);
        rounded.visibleWhen(background::isEnabled);
        borderColor.visibleWhen(border::isEnabled);
    }

    /** Registers an element-specific setting. */
    protected <S extends Setting<?>> S setting(S s) {
        // Returns the setting so it can be declared and registered in one field initializer.
        settings.add(s);
        return s;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    /** Draws the content inside the element's local coordinate space. */
    protected abstract void renderContent(GuiGraphicsExtractor g, boolean preview);

    /** False when there is nothing worth showing. */
    public boolean hasContent() {
        return true;
    }

    /**
     * Position is worked out from the scaled size, while the box and content are drawn in unscaled
     * local units after the pose is scaled.
     */
    public void render(GuiGraphicsExtractor g, int screenW, int screenH, boolean preview) {
        float s = scale.getFloat();
        int x = getX(screenW);
        int y = getY(screenH);
        measure();
        int w = cachedWidth;
        int h = cachedHeight;

        var pose = g.pose();
        // Every push is matched by the pop below, also when renderContent throws (HUDManager then
        // hides the element), so the elements drawn after it keep their own positions.
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(s, s);

        // Radius 4 here, while styledBox uses 3.
        int radius = rounded.isEnabled() ? 4 : 0;
        // elements that draw their own backdrop get no styled box underneath
        if (!drawsOwnBackground()) {
            if (dropShadow.isEnabled()) {
                RenderUtil.shadow(g, 0, 0, w, h, radius, 4, 1f);
            }
            if (background.isEnabled()) {
                RenderUtil.roundedRect(g, 0, 0, w, h, radius, backgroundColor.getColor());
            }
            if (border.isEnabled()) {
                RenderUtil.roundedOutline(g, 0, 0, w, h, radius, borderColor.getColor());
            }
        }

        try {
            renderContent(g, preview);
        } finally {
            pose.popMatrix();
        }
    }

    /** True for elements that paint their own backdrop and should not be boxed. */
    protected boolean drawsOwnBackground() {
        return false;
    }

    /** Draws one of the element's own styled boxes. */
    protected void styledBox(GuiGraphicsExtractor g, int x, int y, int w, int h, int fillColor) {
        // Follows the same toggles as the main box, so one switch controls every box the element
        // draws.
        int radius = rounded.isEnabled() ? 3 : 0;
        if (dropShadow.isEnabled()) {
            RenderUtil.shadow(g, x, y, w, h, radius, 3, 0.8f);
        }
        if (background.isEnabled()) {
            RenderUtil.roundedRect(g, x, y, w, h, radius, fillColor);
        }
        if (border.isEnabled()) {
            RenderUtil.roundedOutline(g, x, y, w, h, radius, borderColor.getColor());
        }
    }

    protected void text(GuiGraphicsExtractor g, String text, int x, int y, int color) {
        g.text(RenderUtil.font(), text, x, y, color, textShadow.isEnabled());
    }

    /** The label colour, respecting the accent toggle. */
    protected int labelColor() {
        // With accent labels on, the text colour setting does not apply to labels.
        return accentLabel.isEnabled() ? Theme.accent() : textColor.getColor();
    }

    public int getScaledWidth() {
        measure();
        // Rounded to whole pixels, e.g. a width of 61 at scale 1.5 gives 92.
        return Math.round(cachedWidth * scale.getFloat());
    }

    public int getScaledHeight() {
        measure();
        return Math.round(cachedHeight * scale.getFloat());
    }

    public int getX(int screenW) {
        // Free space is never negative; an element larger than the screen sits at 0.
        int free = Math.max(0, screenW - getScaledWidth());
        // relX maps 0..1 onto the free space, e.g. relX 0.5 with 320 wide screen and 100 wide
        // element gives x = 110.
        return (int) Math.round(relX * free);
    }

    public int getY(int screenH) {
        int free = Math.max(0, screenH - getScaledHeight());
        return (int) Math.round(relY * free);
    }

    /** Moves the element so its top-left corner lands on the given pixel. */
    public void setPosition(int x, int y, int screenW, int screenH) {
        // At least 1 to avoid dividing by zero when the element fills the screen; in that case any
        // x maps to the clamped 0..1 range.
        int freeX = Math.max(1, screenW - getScaledWidth());
        int freeY = Math.max(1, screenH - getScaledHeight());
        relX = clamp01((double) x / freeX);
        relY = clamp01((double) y / freeY);
    }

    // NaN becomes 0, everything else is clamped to [0, 1]
    private static double clamp01(double v) {
        // NaN needs its own check because Math.max and Math.min would pass it through.
        return Double.isNaN(v) ? 0 : Math.max(0, Math.min(1, v));
    }

    public void reset() {
        relX = defaultX;
        relY = defaultY;
        visible = defaultVisible;
        for (Setting<?> s : settings) {
            s.reset();
        }
    }

    /** True if the element should be drawn at all - module enabled and element toggled on. */
    public boolean isActive() {
        // An element without an owner only depends on its own toggle.
        return visible && (owner == null || owner.isEnabled());
    }

    /** The raw user toggle, ignoring whether the owning module is on. */
    public boolean isVisible() {
        return visible;
    }

    /** Sets the default for {@link #reset()} and applies it to the current value. */
    protected void hiddenByDefault() {
        defaultVisible = false;
        visible = false;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public de.melnetra.modules.Module getOwner() {
        return owner;
    }

    public void setOwner(de.melnetra.modules.Module owner) {
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<Setting<?>> getSettings() {
        return Collections.unmodifiableList(settings);
    }

    /* ===================== persistence ===================== */

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("visible", visible);
        // Stores the relative position, not pixels, so a file loads the same at any screen size.
        json.addProperty("x", relX);
        json.addProperty("y", relY);
        JsonObject s = new JsonObject();
        for (Setting<?> setting : settings) {
            s.add(setting.getId(), setting.toJson());
        }
        json.add("settings", s);
        return json;
    }

    /**
     * Loads persisted state, always starting from the defaults.
     *
     * Anything missing from the file keeps its default. A malformed visibility
     * or position field stops the remaining ones of those three from loading,
     * but the settings are still read.
     */
    public void fromJson(JsonObject json) {
        // baseline first: anything not present in the file must not keep a
        // previously loaded value
        relX = defaultX;
        relY = defaultY;
        visible = defaultVisible;
        for (Setting<?> setting : settings) {
            // Silent reset, unlike reset(), since the values are about to be overwritten from the
            // file.
            setting.resetSilently();
        }
        if (json == null) {
            return;
        }
        try {
            // getAsBoolean and getAsDouble throw on wrong types; the catch below keeps whatever
            // was read before the failing field.
            if (json.has("visible")) {
                visible = json.get("visible").getAsBoolean();
            }
            if (json.has("x")) {
                // Loaded positions are clamped so a stray value cannot put the element off screen.
                relX = clamp01(json.get("x").getAsDouble());
            }
            if (json.has("y")) {
                relY = clamp01(json.get("y").getAsDouble());
            }
        } catch (Exception ignored) {
            // keep the values applied so far
        }
        // A missing or non-object settings entry leaves every setting at its default.
        if (!json.has("settings") || !json.get("settings").isJsonObject()) {
            return;
        }
        JsonObject s = json.getAsJsonObject("settings");
        for (Setting<?> setting : settings) {
            JsonElement e = s.get(setting.getId());
            // Settings missing from the file keep the default they were just reset to.
            if (e != null) {
                setting.fromJson(e);
            }
        }
    }
}
