// Stand-in for the game's avatar (player-like) render state (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Stub extraction leaves cape lean, flap and score text unset.
 */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public PlayerSkin skin;
    public boolean isSpectator;
    public boolean showHat;
    public boolean showJacket;
    public boolean showLeftSleeve;
    public boolean showRightSleeve;
    public boolean showLeftPants;
    public boolean showRightPants;
    public boolean showCape;
    public boolean showExtraEars;
    public float capeLean;
    public float capeLean2;
    public float capeFlap;
    public Component scoreText;
}
