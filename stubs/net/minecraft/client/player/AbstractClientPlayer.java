// Stand-in for the game's client-side player (stubs/): only what MelneTra uses.
package net.minecraft.client.player;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class AbstractClientPlayer extends Player {
    /** Starts as the default wide skin without cape or elytra. */
    public PlayerSkin skin = new PlayerSkin(
            new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace("entity/player/wide/steve")),
            null, null, PlayerModelType.WIDE, true);

    /**
     * The game takes this from the player info or the UUID; here it is just the field.
     */
    public PlayerSkin getSkin() {
        return skin;
    }
}
