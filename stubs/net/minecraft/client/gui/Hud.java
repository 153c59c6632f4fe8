// Stand-in for the game's HUD (stubs/): only what MelneTra uses.
package net.minecraft.client.gui;

import de.melnetra.mixin.HudAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

/** HUD state the host sets: hidden flag (F1), action-bar message and its remaining ticks, boss bars. */
public class Hud implements HudAccessor {
    public boolean hidden;
    public Component overlayMessageString;
    public int overlayMessageTime;
    public final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    public boolean isHidden() {
        return hidden;
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    /** Draws the action-bar message while its time lasts, centred, 72 px above the bottom. */
    public void extractOverlayMessage(GuiGraphicsExtractor graphics) {
        if (overlayMessageString == null || overlayMessageTime <= 0) return;
        Font font = Minecraft.getInstance().font;
        // The game fades it out near its end; not here.
        graphics.text(font, overlayMessageString, graphics.guiWidth() / 2 - font.width(overlayMessageString) / 2,
                graphics.guiHeight() - 72, 0xFFFFFFFF);
    }

    /** The sprite of an effect: {@code <namespace>:mob_effect/<path>} of its key. */
    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        // An unregistered effect throws here; the game gives the missing sprite.
        Identifier id = effect.unwrapKey().orElseThrow().identifier();
        return Identifier.fromNamespaceAndPath(id.getNamespace(), "mob_effect/" + id.getPath());
    }

    @Override
    public Component melnetra$overlayMessage() {
        return overlayMessageString;
    }

    @Override
    public int melnetra$overlayMessageTime() {
        return overlayMessageTime;
    }
}
