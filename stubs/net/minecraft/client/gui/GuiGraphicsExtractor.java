// Stand-in for the game's GUI draw context (stubs/): only what MelneTra uses.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.cursor.CursorType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * One frame's draw calls. Text is kept in {@link #texts} in screen coordinates (after the pose);
 * text that is fully transparent or lies outside the current scissor area is not visible and is
 * not kept. Entities are kept in {@link #entities} for the host to render, coloured texture blits
 * (the mod's shapes) in {@link #shapes} at their screen position. Other draw calls draw nothing.
 */
public class GuiGraphicsExtractor {
    public record DrawnText(String text, int x, int y, int color) {
    }

    public record DrawnShape(int x, int y, int color) {
    }

    public enum HoveredTextEffects {
        NONE,
        TOOLTIP_AND_CURSOR
    }

    public final List<DrawnText> texts = new ArrayList<>();
    public final List<EntityRenderState> entities = new ArrayList<>();
    public final List<DrawnShape> shapes = new ArrayList<>();

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Scissor areas as {x1, y1, x2, y2} in screen coordinates; each is clipped to the one below. */
    private final Deque<int[]> scissor = new ArrayDeque<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(new Vector2f(x1, y1));
        Vector2f b = pose.transformPosition(new Vector2f(x2, y2));
        int[] area = {Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y))};
        int[] outer = scissor.peek();
        if (outer != null) {
            area = new int[] {Math.max(area[0], outer[0]), Math.max(area[1], outer[1]),
                    Math.min(area[2], outer[2]), Math.min(area[3], outer[3])};
        }
        scissor.push(area);
    }

    public void disableScissor() {
        scissor.pop();
    }

    /**
     * The shadow flag is ignored, so no shadow copy is recorded; the game draws a darker, offset
     * copy under the text.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0) return;
        Vector2f a = pose.transformPosition(new Vector2f(x, y));
        Vector2f b = pose.transformPosition(new Vector2f(x + font.width(text), y + font.lineHeight));
        int[] area = scissor.peek();
        // Text only partly inside the scissor area is kept whole; the game clips it to the area.
        if (area != null && (Math.max(a.x, b.x) <= area[0] || Math.min(a.x, b.x) >= area[2]
                || Math.max(a.y, b.y) <= area[1] || Math.min(a.y, b.y) >= area[3])) return;
        texts.add(new DrawnText(text, Math.round(a.x), Math.round(a.y), color));
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getVisualOrderText(), x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, plain(text), x, y, styled(text, color), shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    /** As in the game, a colour in the text's style wins over the given one (recorded: the first character's). */
    private static int styled(FormattedCharSequence text, int color) {
        int[] rgb = {-1};
        text.accept((position, style, codepoint) -> {
            if (style.color() != null) rgb[0] = style.color();
            return false;
        });
        return rgb[0] < 0 ? color : color & 0xFF000000 | rgb[0];
    }

    private static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((position, style, codepoint) -> {
            out.appendCodePoint(codepoint);
            return true;
        });
        return out.toString();
    }

    /** Draws lines in the game font, white (or the style's colour) faded by the parameters' opacity. */
    public ActiveTextCollector textRenderer(HoveredTextEffects hoveredTextEffects) {
        Font font = Minecraft.getInstance().font;
        return new ActiveTextCollector() {
            @Override
            public Parameters defaultParameters() {
                return new Parameters(1f);
            }

            @Override
            public void accept(TextAlignment alignment, int x, int y, Parameters parameters, FormattedCharSequence text) {
                int[] rgb = {0xFFFFFF};
                text.accept((position, style, codepoint) -> {
                    if (style.color() != null) rgb[0] = style.color();
                    return false;
                });
                int alpha = Math.round(Math.clamp(parameters.opacity(), 0f, 1f) * 255);
                text(font, text, x, y, alpha << 24 | rgb[0] & 0xFFFFFF, false);
            }
        };
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int topColor, int bottomColor) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        // Only the position after the pose and the colour are kept; the texture, UV and size are
        // ignored, while the game draws the textured quad.
        Vector2f a = pose.transformPosition(new Vector2f(x, y));
        shapes.add(new DrawnShape(Math.round(a.x), Math.round(a.y), color));
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int textureWidth, int textureHeight, int u, int v,
            int x, int y, int width, int height) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            Quaternionf cameraOrientation, int x1, int y1, int x2, int y2) {
        entities.add(state);
    }

    public void requestCursor(CursorType cursor) {
    }

    public void setTooltipForNextFrame(Component tooltip, int x, int y) {
    }

    public void setTooltipForNextFrame(List<FormattedCharSequence> tooltip, int x, int y) {
    }
}
