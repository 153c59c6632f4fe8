// Stand-in for the game's layer definition (stubs/): only what MelneTra uses.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

/** A mesh together with the size of its texture. */
public class LayerDefinition {
    public final MeshDefinition mesh;
    public final int textureWidth, textureHeight;

    private LayerDefinition(MeshDefinition mesh, int textureWidth, int textureHeight) {
        this.mesh = mesh;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition(mesh, textureWidth, textureHeight);
    }

    /**
     * Bakes one childless part per mesh entry at its pivot, without cubes or texture size.
     */
    public ModelPart bakeRoot() {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        for (Map.Entry<String, Vector3f> part : mesh.parts.entrySet()) {
            Vector3f pivot = part.getValue();
            children.put(part.getKey(), new ModelPart(pivot.x, pivot.y, pivot.z, Map.of()));
        }
        return new ModelPart(0f, 0f, 0f, children);
    }
}
