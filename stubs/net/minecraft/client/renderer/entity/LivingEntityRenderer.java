// Stand-in for the game's living entity renderer (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState,
        M extends Model<? super S>> extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected final M model;
    /** The layers drawn over the model, in order (Fabric's layer registration adds to it). */
    public final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.yBodyRot;
        state.scale = entity.getScale();
    }

    /** Overlay coordinates for the white flash (see OverlayTexture: 0..15, 0 = none). */
    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) {
        // This ignores the red hurt tint, which the game packs in together with the white flash
        // level.
        return Math.round(whiteOverlayProgress * 15f);
    }
}
