// Stand-in for the game's cape layer (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CapeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /** Which equipment layers each wearable item draws (the host fills it). */
    public static final Map<Item, Set<EquipmentClientInfo.LayerType>> EQUIPMENT_LAYERS = new HashMap<>();

    /** The cape hangs from the back of the body, 2 px behind the neck pivot. */
    private final ModelPart cape = new ModelPart(0f, 0f, 2f, Map.of());

    public CapeLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, AvatarRenderState state,
                       float yRot, float xRot) {
        if (state.isInvisible || !state.showCape || state.skin == null || state.skin.cape() == null) return;
        // Wings (an elytra) take the place of the cape.
        if (hasLayer(state.chestEquipment, EquipmentClientInfo.LayerType.WINGS)) return;
        // Unlike the game, there is no chest-armour offset and no lean or flap pose; the cape is
        // drawn as modelled.
        collector.submitModelPart(cape, poseStack, RenderTypes.entitySolid(state.skin.cape().texturePath()),
                lightCoords, OverlayTexture.NO_OVERLAY, null);
    }

    private boolean hasLayer(ItemStack stack, EquipmentClientInfo.LayerType layerType) {
        return !stack.isEmpty() && EQUIPMENT_LAYERS.getOrDefault(stack.getItem(), Set.of()).contains(layerType);
    }
}
