// Stand-in for the game's block state (stubs/): only what MelneTra uses.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    public final int lightEmission;
    public final VoxelShape collisionShape;

    public BlockState(int lightEmission, VoxelShape collisionShape) {
        this.lightEmission = lightEmission;
        this.collisionShape = collisionShape;
    }

    public int getLightEmission() {
        return lightEmission;
    }

    /**
     * Ignores both arguments; the game's shape can depend on position.
     */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return collisionShape;
    }
}
