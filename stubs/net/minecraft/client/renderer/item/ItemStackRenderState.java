// Stand-in for the game's item stack render state (stubs/): only what MelneTra uses.
package net.minecraft.client.renderer.item;

import net.minecraft.world.phys.AABB;

public class ItemStackRenderState {
    public boolean empty = true;
    public AABB modelBoundingBox;

    public boolean isEmpty() {
        return empty;
    }

    public AABB getModelBoundingBox() {
        return modelBoundingBox;
    }
}
