// Stand-in for the game's living entity render state (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1f;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public boolean isInWater;
}
