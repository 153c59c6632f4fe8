// Stand-in for Fabric API's level render context (stubs/): only what MelneTra uses.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** What level render callbacks get: the frame's state, the camera-relative pose and the collector. */
public record LevelRenderContext(LevelRenderState levelState, PoseStack poseStack,
                                 SubmitNodeCollector submitNodeCollector) {
}
