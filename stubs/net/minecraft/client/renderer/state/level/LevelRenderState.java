// Stand-in for the game's level render state (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
