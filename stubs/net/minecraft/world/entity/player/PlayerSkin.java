// Stand-in for the game's player skin (stubs/): only what MelneTra uses.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

/** Cape and elytra are null when the player has none. */
public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
                         PlayerModelType model, boolean secure) {
}
