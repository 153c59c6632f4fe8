// Stand-in for the game's entity render dispatcher (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;

/** Picks the renderer for an entity; the stand-in has renderers for players only (wide and slim arms). */
public class EntityRenderDispatcher {
    public final AvatarRenderer<AbstractClientPlayer> widePlayer = new AvatarRenderer<>(false);
    public final AvatarRenderer<AbstractClientPlayer> slimPlayer = new AvatarRenderer<>(true);

    /** The player renderer for the player's skin model, or null for any other entity. */
    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<? super E, ?> getRenderer(E entity) {
        if (!(entity instanceof AbstractClientPlayer player)) return null;
        AvatarRenderer<AbstractClientPlayer> renderer =
                player.getSkin().model() == PlayerModelType.SLIM ? slimPlayer : widePlayer;
        return (EntityRenderer<? super E, ?>) (EntityRenderer<?, ?>) renderer;
    }
}
