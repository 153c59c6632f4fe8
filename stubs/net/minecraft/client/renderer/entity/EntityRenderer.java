// Stand-in for the game's entity renderer (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;

/**
 * Unlike the game, extraction here sets no name tag attachment, bounding box or camera distance,
 * and takes every entity's name tag unchecked.
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
        state.nameTag = getNameTag(entity);
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            BlockPos pos = BlockPos.containing(entity.getX(), entity.getEyeY(), entity.getZ());
            state.lightCoords = LightCoordsUtil.pack(getBlockLightLevel(entity, pos),
                    level.getBrightness(LightLayer.SKY, pos));
        }
    }

    protected Component getNameTag(T entity) {
        return entity.getDisplayName();
    }

    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return Minecraft.getInstance().level.getBrightness(LightLayer.BLOCK, pos);
    }
}
