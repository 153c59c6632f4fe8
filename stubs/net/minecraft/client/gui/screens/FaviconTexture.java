// Stand-in for the game's server icon texture (stubs/): only what MelneTra uses.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/** A 64x64 server icon registered under an id derived from the server name; the unknown-server icon until uploaded. */
public class FaviconTexture implements AutoCloseable {
    private static final Identifier MISSING = Identifier.withDefaultNamespace("textures/misc/unknown_server.png");

    private final TextureManager textureManager;
    private final Identifier id;
    private final String name;
    private NativeImage image;

    private FaviconTexture(TextureManager textureManager, Identifier id, String name) {
        this.textureManager = textureManager;
        this.id = id;
        this.name = name;
    }

    public static FaviconTexture forServer(TextureManager textureManager, String name) {
        // The key is a name-based UUID here; the game hashes the name with SHA-1 instead.
        String key = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
        return new FaviconTexture(textureManager, Identifier.withDefaultNamespace("servers/" + key + "/icon"), name);
    }

    public void upload(NativeImage image) {
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            image.close();
            throw new IllegalArgumentException("Icon must be 64x64, but was " + image.getWidth() + "x" + image.getHeight());
        }
        clear();
        this.image = image;
        textureManager.register(id, new DynamicTexture(() -> "Server icon for " + name, image));
    }

    /**
     * This closes the image but leaves the texture registered in the manager; the game's clear
     * also releases it there.
     */
    public void clear() {
        if (image != null) {
            image.close();
            image = null;
        }
    }

    public Identifier textureLocation() {
        return image != null ? id : MISSING;
    }

    @Override
    public void close() {
        clear();
    }
}
