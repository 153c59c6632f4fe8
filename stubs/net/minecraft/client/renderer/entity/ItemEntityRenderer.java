// Stand-in for the game's dropped item renderer (stubs/): only what MelneTra uses (the target of ItemEntityRendererMixin).
package net.minecraft.client.renderer.entity;

public class ItemEntityRenderer {
}
