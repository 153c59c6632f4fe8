// Stand-in for the game's player model (stubs/): only what MelneTra uses.
package net.minecraft.client.model.player;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.joml.Vector3f;

public class PlayerModel extends Model<AvatarRenderState> {
    public final ModelPart head, body, rightArm, leftArm;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        head = root.getChild("head");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
    }

    /**
     * Pivots in model pixels (y down, neck at 0, feet at 24): head and body at the neck, the arms at
     * the shoulders beside the 8 px wide body. Deformation and slim arms only change cubes, which the
     * stand-in does not model.
     */
    public static MeshDefinition createMesh(CubeDeformation deformation, boolean slim) {
        MeshDefinition mesh = new MeshDefinition();
        mesh.parts.put("head", new Vector3f(0f, 0f, 0f));
        mesh.parts.put("body", new Vector3f(0f, 0f, 0f));
        // The game puts slim arms at y 2.5; this stub uses 2 for both builds.
        mesh.parts.put("right_arm", new Vector3f(-5f, 2f, 0f));
        mesh.parts.put("left_arm", new Vector3f(5f, 2f, 0f));
        return mesh;
    }
}
