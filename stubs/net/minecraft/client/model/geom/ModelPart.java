// Stand-in for the game's model part (stubs/): only what MelneTra uses.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;

/** A posable part: pivot in model pixels, rotation in radians, and named children (cubes are not modelled). */
public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public boolean visible = true;
    private final float initialX, initialY, initialZ;
    private final Map<String, ModelPart> children;

    public ModelPart(float x, float y, float z, Map<String, ModelPart> children) {
        this.x = this.initialX = x;
        this.y = this.initialY = y;
        this.z = this.initialZ = z;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0f || yRot != 0f || zRot != 0f) {
            pose.rotate(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    /** Back to the pose the part was built with. */
    public void resetPose() {
        x = initialX;
        y = initialY;
        z = initialZ;
        // Rotation always returns to 0 here; the game's part restores the rotation and scale it
        // was built with.
        xRot = yRot = zRot = 0f;
    }
}
