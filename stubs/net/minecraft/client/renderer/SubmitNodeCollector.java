// Stand-in for the game's submit node collector (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Collects what a frame submits, in order, with a copy of the pose at the time of the call (callers
 * keep changing their pose stack afterwards). Custom geometry is kept unrun; whoever draws the
 * frame runs it into a plain vertex list ({@link CustomGeometry#vertices()}).
 */
public class SubmitNodeCollector {
    public final List<CustomGeometry> customGeometry = new ArrayList<>();
    public final List<ModelSubmit> models = new ArrayList<>();
    public final List<ModelPartSubmit> modelParts = new ArrayList<>();
    public final List<NameTagSubmit> nameTags = new ArrayList<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        customGeometry.add(new CustomGeometry(poseStack.last().copy(), renderType, renderer));
    }

    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int lightCoords, int overlayCoords, int outlineColor) {
        models.add(new ModelSubmit(model, state, poseStack.last().copy(), renderType, lightCoords, overlayCoords,
                outlineColor));
    }

    /** The last argument is a texture sprite in the game; MelneTra passes null and the stand-in has no sprites. */
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
                                int overlayCoords, Object sprite) {
        modelParts.add(new ModelPartSubmit(part, poseStack.last().copy(), renderType, lightCoords, overlayCoords));
    }

    public void submitNameTag(PoseStack poseStack, Vec3 attachment, int offsetY, Component text, boolean seeThrough,
                              int lightCoords, CameraRenderState camera) {
        nameTags.add(new NameTagSubmit(poseStack.last().copy(), attachment, offsetY, text, seeThrough, lightCoords,
                camera));
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    public record CustomGeometry(PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer) {
        /** Runs the geometry, as drawing the frame does, and returns the vertices it made. */
        public List<Vertex> vertices() {
            Vertices consumer = new Vertices();
            renderer.render(pose, consumer);
            return consumer.vertices;
        }
    }

    /** One vertex: its position after the pose, colour, texture coordinates and light (normals are not kept). */
    public static final class Vertex {
        public final Vector3f position;
        public int color, overlay, light;
        public float u, v;

        Vertex(Vector3f position) {
            this.position = position;
        }
    }

    /** A plain vertex consumer: keeps each vertex in order. */
    private static final class Vertices implements VertexConsumer {
        final List<Vertex> vertices = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            vertices.add(new Vertex(pose.pose().transformPosition(x, y, z, new Vector3f())));
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            vertices.getLast().color = argb;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            vertices.getLast().u = u;
            vertices.getLast().v = v;
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlayCoords) {
            vertices.getLast().overlay = overlayCoords;
            return this;
        }

        @Override
        public VertexConsumer setLight(int lightCoords) {
            vertices.getLast().light = lightCoords;
            return this;
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }
    }

    public record ModelSubmit(Model<?> model, Object state, PoseStack.Pose pose, RenderType renderType,
                              int lightCoords, int overlayCoords, int outlineColor) {
    }

    public record ModelPartSubmit(ModelPart part, PoseStack.Pose pose, RenderType renderType, int lightCoords,
                                  int overlayCoords) {
    }

    public record NameTagSubmit(PoseStack.Pose pose, Vec3 attachment, int offsetY, Component text,
                                boolean seeThrough, int lightCoords, CameraRenderState camera) {
    }
}
