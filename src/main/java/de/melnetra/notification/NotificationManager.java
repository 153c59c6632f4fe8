/*
 * Keeps the list of live notifications and draws them as a stack of cards in one screen corner.
 * push does nothing unless the ClientNotifications module is enabled. It inserts the newest card
 * at the front, closes open cards beyond the visible limit, and plays a sound for most types.
 * render runs each frame: it closes expired cards, drops ones that have finished sliding out,
 * gives each open card a slot index, and positions it by the configured corner.
 */
package de.melnetra.notification;

import de.melnetra.MelneTra;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.animations.Animation;
import de.melnetra.modules.misc.ClientNotifications;
import de.melnetra.util.ColorUtil;
import de.melnetra.util.SoundUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class NotificationManager {

    private static final int WIDTH = 170;
    private static final int HEIGHT = 30;
    private static final int GAP = 4;
    private static final int MARGIN = 6;

    /**
     * Copy-on-write iteration works over a snapshot, so render can remove entries inside its own
     * loop.
     */
    private final List<Notification> notifications = new CopyOnWriteArrayList<>();

    public void push(String title, String message, NotificationType type) {
        ClientNotifications module = MelneTra.get().modules().get(ClientNotifications.class);
        if (module == null || !module.isEnabled()) return;

        // The duration setting is in seconds; 3.5 becomes 3500 ms.
        long duration = Math.round(module.duration.getDouble() * 1000);
        Notification n = new Notification(title, message, type, duration);
        // Front insertion makes the newest card take slot 0, nearest the corner.
        notifications.add(0, n);

        // keep at most maxVisible on screen; the oldest extras fade out
        int max = module.maxVisible.getInt();
        int visible = 0;
        for (Notification existing : notifications) {
            if (existing.isClosing()) continue;
            visible++;
            // With a maximum of 3 and four open cards, the fourth one met, which is the oldest, is
            // closed.
            if (visible > max) existing.close();
        }

        if (type != NotificationType.SUCCESS && type != NotificationType.DISABLED) {
            // The sound is queued through the client's execute, so push is not the call that plays
            // it.
            Minecraft.getInstance().execute(SoundUtil::notification);
        }
    }

    public void render(GuiGraphicsExtractor g) {
        if (notifications.isEmpty()) return;
        ClientNotifications module = MelneTra.get().modules().get(ClientNotifications.class);
        // Falls back to the bottom-right corner when the module is not found.
        String position = module == null ? "Bottom Right" : module.position.get();
        boolean right = position.endsWith("Right");
        boolean bottom = position.startsWith("Bottom");

        int sw = g.guiWidth();
        int sh = g.guiHeight();

        int index = 0;
        for (Notification n : notifications) {
            if (n.isExpired()) n.close();
            if (n.isGone()) {
                notifications.remove(n);
                continue;
            }
            // A closing card keeps its old slot while it slides out. Only open cards advance
            // index, so the cards behind it move up to fill the gap.
            if (!n.isClosing()) n.offset.setTarget(index);
            // A new card's offset starts at -1. Snapping puts it straight into its slot instead of
            // animating in from above slot 0.
            if (n.offset.get() < 0f) n.offset.snap(index);

            float slide = n.slide.get();
            float eased = Animation.easeOutCubic(slide);
            // Pixels pushed off the edge: at slide 0 the card is moved 180 px (WIDTH + 10), which
            // clears the 6 px margin; at slide 1 it is moved 0 px.
            int hidden = Math.round((1f - eased) * (WIDTH + 10));

            int x = right ? sw - WIDTH - MARGIN + hidden : MARGIN - hidden;
            float yOffset = n.offset.get() * (HEIGHT + GAP);
            // Example for the bottom corner with a 300-pixel-high screen and slot 1: 300 - 6 - 30
            // - 34 = 230.
            int y = Math.round(bottom
                    ? sh - MARGIN - HEIGHT - yOffset
                    : MARGIN + yOffset);

            drawCard(g, n, x, y, eased);
            if (!n.isClosing()) index++;
        }
    }

    private void drawCard(GuiGraphicsExtractor g, Notification n, int x, int y, float alpha) {
        int typeColor = n.getType().getColor();

        // The eased slide value doubles as alpha, so the card fades as it slides.
        RenderUtil.shadow(g, x, y, WIDTH, HEIGHT, 6, 3, alpha);
        RenderUtil.roundedRect(g, x, y, WIDTH, HEIGHT, 6, ColorUtil.fade(0xF0141418, alpha));
        RenderUtil.roundedOutline(g, x, y, WIDTH, HEIGHT, 6, ColorUtil.fade(Theme.BORDER, alpha));

        // icon bubble
        RenderUtil.circle(g, x + HEIGHT / 2, y + HEIGHT / 2, 8, ColorUtil.fade(ColorUtil.withAlpha(typeColor, 60), alpha));
        String icon = n.getType().getIcon();
        RenderUtil.text(g, icon, x + HEIGHT / 2 - RenderUtil.width(icon) / 2 + 1, y + HEIGHT / 2 - 4, ColorUtil.fade(typeColor, alpha));

        // Text starts right of the icon area. With 136 px of width it ends at 165, inside the 170
        // px card.
        int textX = x + 29;
        int maxWidth = 136;
        RenderUtil.text(g, RenderUtil.trim(n.getTitle(), maxWidth), textX, y + 6, ColorUtil.fade(Theme.TEXT, alpha));
        RenderUtil.text(g, RenderUtil.trim(n.getMessage(), maxWidth), textX, y + 16, ColorUtil.fade(Theme.TEXT_SECONDARY, alpha));

        // remaining-time bar
        int barWidth = Math.round((WIDTH - 12) * n.remaining());
        RenderUtil.rect(g, x + 6, y + HEIGHT - 2, barWidth, 1, ColorUtil.fade(typeColor, alpha));
    }
}
