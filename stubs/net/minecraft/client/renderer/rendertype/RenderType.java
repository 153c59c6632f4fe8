// Stand-in for the game's render type (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** How geometry is drawn: the kind (cutout, translucent, ...) and the texture. */
public record RenderType(String name, Identifier texture) {
}
