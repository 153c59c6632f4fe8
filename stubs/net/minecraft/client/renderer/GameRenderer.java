// Stand-in for the game's renderer (stubs/): only what MelneTra uses (the target of GameRendererMixin).
package net.minecraft.client.renderer;

public class GameRenderer {
}
