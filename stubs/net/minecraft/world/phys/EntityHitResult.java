// Stand-in for the game's entity hit result (stubs/): only what MelneTra uses.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult {
    public final Entity entity;

    public EntityHitResult(Entity entity) {
        this.entity = entity;
    }
}
