package de.melnetra.modules.render;

import de.melnetra.modules.Category;
import de.melnetra.render.ItemPhysicsData;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.NumberSetting;

import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

/**
 * Makes dropped items tumble through the air and lie flat when they land.
 *
 * <p>Computes the tumble angle and the Y offset that keeps the lowest point of
 * the item on the ground, and passes both on to the render state.
 */
public class ItemPhysics extends de.melnetra.modules.Module {

    private static final float FLAT_DEPTH = 0.0625F;

    private final NumberSetting rotationSpeed = add(new NumberSetting("Rotation Speed",
            "How fast items tumble while they fly or fall", 1, 0, 3, 0.1).suffix("x"));
    private final BooleanSetting water = add(new BooleanSetting("Drift in Water",
            "Items slowly turn while they float in water", true));

    private static ItemPhysics INSTANCE;

    public ItemPhysics() {
        super("Item Physics", "Dropped items tumble and lie flat on the ground", Category.RENDER);
        INSTANCE = this;
    }

    /**
     * Steps and stores the per-entity tumble angle and writes the physics
     * values onto the render state.
     */
    public static void update(ItemEntity entity, ItemEntityRenderState state) {
        ItemPhysicsData.State out = (ItemPhysicsData.State) state;
        ItemPhysics m = INSTANCE;
        if (m == null || !m.isEnabled() || state.item.isEmpty()) {
            out.melnetra$setPhysics(false, 0F, 0F, 0F);
            return;
        }

        ItemPhysicsData.Entity data = (ItemPhysicsData.Entity) entity;
        long now = System.nanoTime();
        long last = data.melnetra$lastNanos();
        // dt is 0 on the first frame for an entity, and at most 0.1 s, so a stall can't spin an
        // item far.
        float dt = last == 0L ? 0F : Math.min(0.1F, (now - last) / 1_000_000_000F); // clamp: no jump after a frame stall
        data.melnetra$setLastNanos(now);

        AABB box = state.item.getModelBoundingBox();
        // Items whose model is at most 1/16 block deep count as flat sprites, not 3D models.
        boolean flat = box.getZsize() <= FLAT_DEPTH;
        float tumble = data.melnetra$tumble();
        float settle = data.melnetra$settle();

        if (!entity.onGround()) {
            // Airborne or floating: tumble, spinning faster the quicker it
            // moves. In water the spin slows down, or stops without Drift in Water.
            float speed = (float) entity.getDeltaMovement().length() * 20F; // blocks/second
            // Spin grows 70 degrees per second per block/second over a base of 120, capped at 900
            // before the speed setting.
            float degreesPerSecond = Math.min(900F, 120F + speed * 70F) * m.rotationSpeed.get().floatValue();
            if (entity.isInWater()) degreesPerSecond = m.water.get() ? degreesPerSecond * 0.25F : 0F;
            tumble = (tumble + degreesPerSecond * dt) % 360F;
            // Settle eases between 0 and 1 at 6 per second, reaching its end in about a sixth of a
            // second.
            settle = Math.max(0F, settle - dt * 6F);
        } else {
            // Resting: ease to the nearest 180° multiple for flat items, or
            // the nearest 90° multiple for 3D items.
            float step = flat ? 180F : 90F;
            float target = Math.round(tumble / step) * step;
            // Moves 14*dt of the remaining gap per frame, eased and frame-rate independent; at 60
            // FPS that is about 23%.
            tumble += (target - tumble) * Math.min(1F, dt * 14F);
            // Snaps the last hundredths so a resting item stops updating its angle.
            if (Math.abs(target - tumble) < 0.05F) tumble = target;
            settle = Math.min(1F, settle + dt * 6F);
        }
        data.melnetra$setTumble(tumble);
        data.melnetra$setSettle(settle);

        // Flat items rest lying down (-90°), 3D items upright (0°); the tumble
        // angle is added on top.
        float restingAngle = flat ? -90F : 0F;
        float pitch = (float) Math.toRadians(restingAngle + tumble);

        // Flat stacks spread their copies along Z; widen the box to cover them.
        double extraZ = flat ? box.getZsize() * 1.5 * (state.count - 1) / 2.0 : 0.0;
        // How far the rotated lowest point sits below the item's origin.
        float bottom = lowestY(box.minY, box.maxY, box.minZ - extraZ, box.maxZ + extraZ, pitch);
        // Lift starts 1/16 above the lowest point and sinks to 0.01 as the
        // item settles.
        float pad = FLAT_DEPTH - 0.0525F * settle;
        // Raising by -bottom puts the rotated lowest point at the origin, and pad lifts it
        // slightly above.
        out.melnetra$setPhysics(true, -bottom + pad, entity.bobOffs, pitch);
    }

    private static float lowestY(double minY, double maxY, double minZ, double maxZ, float angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // Rotating about X only mixes Y and Z; checking the four Y/Z corners of the box gives the
        // lowest rotated Y.
        double a = minY * cos - minZ * sin;
        double b = minY * cos - maxZ * sin;
        double c = maxY * cos - minZ * sin;
        double d = maxY * cos - maxZ * sin;
        return (float) Math.min(Math.min(a, b), Math.min(c, d));
    }
}
