/*
 * Builds a scrolling settings page once in the constructor: section labels, a performance preset
 * row, and one generated component per client setting. Changes are detected by snapshot: before an
 * input reaches the list, every setting is serialized, and afterwards the result is compared; only
 * a difference pushes a rate-limited notice. A mouse interaction spans from press to release, so a
 * whole slider drag counts as one change, while key presses and scrolls are checked within the
 * single call. The reset button is tested before any snapshot is taken, so it shows only its own
 * notice.
 */
package de.melnetra.gui.screens;

import de.melnetra.MelneTra;
import de.melnetra.core.PerformancePreset;
import de.melnetra.gui.RenderUtil;
import de.melnetra.gui.Theme;
import de.melnetra.gui.components.Button;
import de.melnetra.gui.components.Component;
import de.melnetra.gui.components.Label;
import de.melnetra.gui.components.ScrollList;
import de.melnetra.gui.components.SettingComponent;
import de.melnetra.notification.NotificationType;
import de.melnetra.settings.ClientSettings;
import de.melnetra.settings.Setting;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** Client configuration. Every change applies instantly. */
public class SettingsPage extends Page {
    private final ScrollList list = new ScrollList(4);
    private final Button reset = new Button("Reset Settings", Button.Style.DANGER, this::resetSettings);
    /**
     * Time in ms of the last change notice. Starting at 0 lets the first change always notify.
     */
    private long lastChangeNotification;

    public SettingsPage() {
        super("Settings", "⚙");
        ClientSettings s = MelneTra.get().settings();

        list.add(new Label("Performance", true));
        list.add(new PerformanceRow());
        list.add(new Label("Interface", true));
        // Each setting becomes one component, added in the given order under the label just before
        // it.
        addAll(List.of(s.guiScale, s.guiBlur, s.animationSpeed, s.accentColor, s.backgroundOpacity));
        list.add(new Label("Minecraft Menus", true));
        addAll(List.of(s.customMenus, s.customMainMenu, s.unlockMenuFps));
        list.add(new Label("Online Services", true));
        addAll(List.of(s.onlineServices, s.partnerServers, s.showCosmetics));
        list.add(new Label("Feedback", true));
        addAll(List.of(s.moduleNotifications, s.soundEffects, s.toggleSounds));
        list.add(new Label("HUD & Controls", true));
        addAll(List.of(s.hudVisibility, s.menuKeybind));
    }

    /** Serialized snapshot of all settings, to detect real changes per interaction. */
    private static String snapshot() {
        // Each setting's JSON form is joined with '|', so any value change alters the string
        // without needing a per-setting equality check.
        StringBuilder sb = new StringBuilder();
        for (Setting<?> setting : MelneTra.get().settings().all()) {
            sb.append(setting.toJson()).append('|');
        }
        return sb.toString();
    }

    /**
     * Snapshot taken at the start of the current interaction, or null when none is open.
     */
    private String before;

    private void beginInteraction() {
        before = snapshot();
    }

    private void endInteraction() {
        // A null value means no interaction was started, or the click went unhandled, so this call
        // only clears the state.
        if (before != null && !before.equals(snapshot())) {
            settingsChanged();
        }
        before = null;
    }

    private void addAll(List<Setting<?>> settings) {
        for (Setting<?> setting : settings) {
            list.add(SettingComponent.create(setting));
        }
    }

    private void settingsChanged() {
        // Changes at t=20000 and t=21000 produce one notice. A change at t=21600 notifies again,
        // since 1600 is at least 1500. Suppressed changes do not move the window.
        long now = System.currentTimeMillis();
        if (now - lastChangeNotification < 1500) return; // rate-limit notifications
        lastChangeNotification = now;
        MelneTra.get().notifications().push("Settings changed", "Your changes were applied", NotificationType.INFO);
    }

    private void resetSettings() {
        // Resets the settings directly without going through the snapshot, so the change notice is
        // not also shown.
        for (Setting<?> setting : MelneTra.get().settings().all()) {
            setting.reset();
        }
        MelneTra.get().notifications().push("Settings reset", "Client settings restored to defaults",
                NotificationType.INFO);
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
        drawHeader(g, null);
        RenderUtil.text(g, RenderUtil.trim("Changes apply instantly and are saved to the active profile", width - 98),
                x, y + 15, Theme.TEXT_DIM);
        // The subtitle is trimmed to width - 98 so it ends before this 90 px button at the top
        // right.
        reset.setBounds(x + width - 90, y + 2, 90, 16);
        reset.render(g, mx, my, delta);

        list.setBounds(x, y + 32, width, height - 32);
        list.render(g, mx, my, delta);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (reset.mouseClicked(mx, my, button)) return true;
        // The snapshot is taken before the list sees the press, so a drag is measured from its
        // starting values. It is dropped if nothing in the list took the click.
        beginInteraction();
        boolean handled = list.mouseClicked(mx, my, button);
        if (!handled) before = null;
        return handled;
    }

    @Override
    public void mouseReleased(double mx, double my, int button) {
        list.mouseReleased(mx, my, button);
        // Closes the interaction opened in mouseClicked, after the list has applied the final drag
        // value.
        endInteraction();
    }

    @Override
    public void mouseDragged(double mx, double my, int button) {
        // Drags are only forwarded; the comparison waits for release.
        list.mouseDragged(mx, my, button);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // A key edit is compared before and after within this one call.
        beginInteraction();
        boolean handled = list.keyPressed(event);
        endInteraction();
        return handled;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return list.charTyped(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double amount) {
        beginInteraction();
        boolean handled = list.mouseScrolled(mx, my, amount);
        endInteraction();
        return handled;
    }

    @Override
    public boolean isCapturingKeys() {
        return list.isCapturingKeys();
    }

    /** One-click performance mode with restore support. */
    private static final class PerformanceRow extends Component {
        private final Button apply = new Button("Apply", Button.Style.PRIMARY, () -> {
            PerformancePreset.apply();
            MelneTra.get().notifications().push("Performance mode", "FPS preset applied, previous settings saved",
                    NotificationType.SUCCESS);
        });
        private final Button restore = new Button("Restore", Button.Style.SECONDARY, () -> {
            // The restore notice appears only when restore reports success.
            if (PerformancePreset.restore()) {
                MelneTra.get().notifications().push("Performance mode", "Previous settings restored",
                        NotificationType.INFO);
            }
        });

        PerformanceRow() {
            this.height = 40;
        }

        @Override
        public void render(GuiGraphicsExtractor g, int mx, int my, float delta) {
            RenderUtil.roundedRect(g, x, y, width, height, 4, Theme.CARD);
            // A stored backup is taken as meaning the preset is active. Restore is enabled only
            // then, and this is re-checked each frame.
            boolean active = PerformancePreset.hasBackup();
            restore.setEnabled(active);
            int restoreW = restore.preferredWidth();
            int applyW = apply.preferredWidth();
            // Buttons are placed right to left: Restore 8 px from the right edge, then Apply 4 px
            // to its left. Both text lines are trimmed to the space left of Apply minus 16 px.
            restore.setBounds(x + width - restoreW - 8, y + 12, restoreW, 16);
            apply.setBounds(restore.x - applyW - 4, y + 12, applyW, 16);

            int textW = apply.x - x - 16;
            RenderUtil.text(g, RenderUtil.trim(active ? "Performance Mode (active)" : "Performance Mode", textW),
                    x + 8, y + 8, active ? Theme.accent() : Theme.TEXT);
            RenderUtil.text(g, RenderUtil.trim(
                            "Fast graphics, render distance 8, no VSync, lighter MelneTra effects", textW),
                    x + 8, y + 22, Theme.TEXT_DIM);

            apply.render(g, mx, my, delta);
            restore.render(g, mx, my, delta);
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            return apply.mouseClicked(mx, my, button) || restore.mouseClicked(mx, my, button);
        }
    }
}
