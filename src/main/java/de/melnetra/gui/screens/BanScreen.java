/*
 * Blocks the client with an undismissable ban screen once the backend reports a ban. The static
 * tick check opens it, init starts the slam animation and sound, and renderScaled lays out the
 * title, subtitle, reason card, info text and quit button on each frame. onClose, shouldCloseOnEsc
 * and onKey keep the screen open, and clicks go only to the quit button. That button's bounds are
 * set during rendering, so click hit-testing uses the layout of the last drawn frame.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.gui.EyScreen;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.gui.components.Button;
import de.melnetra.util.ColorUtil;
import de.melnetra.util.SoundUtil;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/** Full-screen stamp blocking the client for banned accounts. Nothing else is selectable. */
public class BanScreen extends EyScreen {
    private static final int RED = 0xFFDC2626;
    private static final int RED_LIGHT = 0xFFFCA5A5;
    private static final int BAND = 14;

    /**
     * Reference time for the shake, which starts decaying 350 ms after this moment.
     */
    private final long openedAt = System.currentTimeMillis();
    private final Button quit = new Button("Quit game", Button.Style.DANGER, () -> Minecraft.getInstance().stop());
    /**
     * Starts at 0. init sets its target to 1, and renderScaled reads its progress to drive the
     * stamp's scale and fade.
     */
    private final Animation slam = new Animation(0f, 7f);

    public BanScreen() {
        super("Banned");
    }

    /** Shows the ban screen when the backend reports a ban and it is not already open. */
    public static void tick(Minecraft mc) {
        // The instanceof check stops a fresh screen from being created on every tick, which would
        // restart the slam animation.
        if (MelneTra.get().backend().isBanned() && !(mc.gui.screen() instanceof BanScreen)) {
            if (mc.level != null && mc.player != null) {
                // Closes any open container first, but only while in a world with a player.
                mc.player.closeContainer();
            }
            mc.gui.setScreen(new BanScreen());
            return;
        }
    }

    @Override
    protected void init() {
        super.init();
        slam.setTarget(1f);
        if (MelneTra.get().settings().soundEffects.isEnabled()) {
            SoundUtil.play(() -> SimpleSoundInstance.forUI(SoundEvents.ANVIL_LAND, 0.6f, 0.6f));
        }
    }

    @Override
    protected int dimAlpha() {
        return 235;
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void onClose() {
        // Cannot be dismissed. The only way out is "Quit game".
    }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mx, int my, float delta) {
        long now = System.currentTimeMillis();
        float open = Animation.easeOutCubic(openAnimation.get());
        float pulse = (float) (0.5 + 0.5 * Math.sin(now / 350.0));

        // Red-tinted, denser dim.
        g.fill(0, 0, vw, vh, ColorUtil.withAlpha(RED, Math.round(28f * open)));
        // The glow radius is half the larger screen side. Its alpha pulses between 40 and 70,
        // scaled by the open progress.
        RenderUtil.glow(g, vw / 2, vh / 2, Math.max(vw, vh) / 2, ColorUtil.withAlpha(RED, Math.round((40f + 30f * pulse) * open)));

        // Scrolling hazard band at top and bottom.
        drawBand(g, 0, now);
        // Passing -now makes the bottom stripes scroll the opposite way from the top ones.
        drawBand(g, vh - BAND, -now);

        // Wrap and clamp the reason so arbitrarily long text still fits.
        String reason = MelneTra.get().backend().banReason();
        int cw = Math.min(vw - 40, 320);
        List<String> lines = RenderUtil.wrap(reason != null ? reason : "No reason given.", cw - 24);
        // At most six wrapped lines are kept, so the card height stays bounded.
        lines = lines.subList(0, Math.min(lines.size(), 6));
        // Header 24 plus 11 per line plus 6 padding, so three lines give a card 63 high.
        int ch = 24 + lines.size() * 11 + 6;
        String info = "You can no longer use MelneTra with this account. If you think this is a mistake, contact the "
                + "MelneTra team on Discord.";
        List<String> infoLines = RenderUtil.wrap(info, cw);

        // Content below the title, measured at scale 1, so the title can fill the space left by
        // this content instead of a fixed percentage of the screen.
        int rest = 26 + ch + 12 + infoLines.size() * 11 + 10 + 18;
        // Vertical space between the two bands, minus 16 spacing.
        int room = vh - BAND * 2 - 16;
        float big = Math.min(6f, (vw - 40f) / RenderUtil.width("BANNED"));
        // The title is 8 units tall times big, so it must fit in room minus rest. For example, 40
        // spare units give 5. The floor of 2 wins even when less space is left.
        big = Math.max(2f, Math.min(big, (room - rest) / 8f));
        int titleY = Math.max(BAND + 8, (vh - (rest + Math.round(8f * big))) / 2);

        // The stamp slams in: it scales down into place, plus a short horizontal shake.
        float s = slam.get();
        // Shake only begins once the slam is nearly done. At 550 ms after opening it is 1 -
        // 200/400 = 0.5, an offset of at most 1.5 px.
        float shake = s < 0.98f ? 0f : Math.max(0f, 1f - ((now - openedAt - 350) / 400f));
        int sx = shake > 0f ? Math.round((float) Math.sin(now / 18.0) * 3f * shake) : 0;
        // Scale falls from 1.8 times big at s=0 to big at s=1.
        float scale = big * (1.8f - 0.8f * Animation.easeOutCubic(s));
        // Fully opaque from halfway through the slam.
        int alpha = Math.round(255f * Math.min(1f, s * 2f));

        float tw = RenderUtil.width("BANNED") * scale;
        // Shifts y by half the height change, so the text grows around a fixed vertical center.
        float ty = titleY + 4f * big - 4f * scale; // keep the stamp centered while scaling
        // A dark copy offset by 2 px is drawn first as a drop shadow.
        RenderUtil.scaledText(g, "BANNED", vw / 2f - tw / 2f + sx + 2f, ty + 2f, scale,
                ColorUtil.withAlpha(0xFF450A0A, alpha), false);
        RenderUtil.scaledText(g, "BANNED", vw / 2f - tw / 2f + sx, ty, scale,
                ColorUtil.withAlpha(ColorUtil.lerp(RED, 0xFFEF4444, pulse), alpha), false);

        // Subtitle.
        int y = titleY + Math.round(8f * big) + 10;
        String name = minecraft.getUser() != null ? minecraft.getUser().getName() : "This account";
        RenderUtil.centeredText(g, name + " is banned from MelneTra", vw / 2, y, Theme.TEXT);
        y += 16;

        // Reason card.
        int cx = (vw - cw) / 2;
        RenderUtil.roundedRect(g, cx, y, cw, ch, 8, ColorUtil.withAlpha(0xFF1A0808, 240));
        RenderUtil.roundedOutline(g, cx, y, cw, ch, 8, ColorUtil.lerp(ColorUtil.withAlpha(RED, 120), RED, pulse));
        RenderUtil.roundedRect(g, cx + 6, y + 6, 3, ch - 12, 1, RED);
        RenderUtil.text(g, "Reason", cx + 16, y + 8, RED_LIGHT);
        for (int i = 0; i < lines.size(); i++) {
            RenderUtil.text(g, lines.get(i), cx + 16, y + 22 + i * 11,
                    reason != null ? Theme.TEXT : Theme.TEXT_SECONDARY);
        }
        y += ch + 12;
        for (String line : infoLines) {
            RenderUtil.centeredText(g, line, vw / 2, y, Theme.TEXT_SECONDARY);
            y += 11;
        }

        // The only interactive element.
        y += 10;
        int bw = 140;
        // Bounds are recomputed every frame because the layout depends on the screen size and the
        // reason length.
        quit.setBounds((vw - bw) / 2, y, bw, 18);
        quit.render(g, mx, my, delta);
    }

    private void drawBand(GuiGraphicsExtractor g, int by, long time) {
        g.fill(0, by, vw, by + BAND, 0xFF0A0A0A);
        g.enableScissor(0, by, vw, by + BAND);
        int step = 20;
        // Moves one pixel every 40 ms and wraps at the 20 px step. floorMod keeps the negative
        // time of the bottom band in 0..19.
        int offset = Math.floorMod(time / 40L, step);
        for (int sx = -step * 2 + offset; sx < vw + step; sx += step) {
            for (int row = 0; row < BAND; row++) {
                // Each row is shifted one pixel right, which forms 10 px wide diagonal stripes.
                g.fill(sx + row, by + row, sx + row + step / 2, by + row + 1, RED);
            }
        }
        g.disableScissor();
        // A thin border line sits just below the top band or just above the bottom band.
        g.fill(0, by == 0 ? BAND : by - 1, vw, (by == 0 ? BAND : by - 1) + 1, ColorUtil.withAlpha(RED, 160));
    }

    @Override
    protected boolean onClick(double mx, double my, int button) {
        // Only the quit button receives clicks.
        return quit.mouseClicked(mx, my, button);
    }

    @Override
    protected boolean onKey(KeyEvent event) {
        return true; // swallow all keys, including Escape
    }
}
