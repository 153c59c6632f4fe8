// Stand-in for the game's entity (stubs/): only what MelneTra uses. State is plain, set by the host.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public int id = ENTITY_COUNTER.incrementAndGet();
    public UUID uuid = UUID.randomUUID();
    public String name = "";
    public double x;
    public double y;
    public double z;
    public float yRot;
    public float eyeHeight;
    public Vec3 deltaMovement = new Vec3(0, 0, 0);
    public boolean onGround;
    public boolean sprinting;
    public boolean inWater;
    public boolean underWater;
    public boolean invisible;
    public boolean spectator;
    public boolean removed;
    public int tickCount;

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getEyeY() {
        return y + eyeHeight;
    }

    public float getYRot() {
        return yRot;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isInWater() {
        return inWater;
    }

    public boolean isUnderWater() {
        return underWater;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    /**
     * This gives the name for every entity; in the game, only players keep score by name and other
     * entities by their UUID string.
     */
    public String getScoreboardName() {
        return name;
    }

    /**
     * This is the plain name only; the game also applies team formatting and adds a hover event
     * and a UUID insertion.
     */
    public Component getDisplayName() {
        return Component.literal(name);
    }
}
