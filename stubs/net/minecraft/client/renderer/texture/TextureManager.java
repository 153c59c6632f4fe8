// Stand-in for the game's texture manager (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    /** The registered textures by id; registering an id again replaces the old texture. */
    public final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        // The game closes the replaced texture; this stub drops it without closing.
        textures.put(id, texture);
    }
}
