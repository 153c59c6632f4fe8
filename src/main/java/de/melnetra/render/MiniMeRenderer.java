package de.melnetra.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.melnetra.MelneTra;
import de.melnetra.backend.CosmeticManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Mini-Me: a small copy of the owner, drawn with the owner's skin, that follows them around.
 * Each buddy is render-only, driven by state updated every client tick and submitted through
 * the owner's {@link AvatarRenderer} model at {@link #SCALE}.
 */
public final class MiniMeRenderer {

    /** Size relative to a normal (scale 1.0) player. */
    static final float SCALE = 0.4F;

    /** Resting spot offset to the right of and behind the owner. */
    private static final double SIDE = 0.75;
    /**
     * Behind offset in blocks along the owner's body facing; SIDE is the sideways offset along the
     * right-hand axis.
     */
    private static final double BEHIND = 1.0;
    /** Starts following farther out than it stops, so it doesn't flicker in place. */
    private static final double START_FOLLOWING = 2.3;
    /**
     * STOP_FOLLOWING is measured to the resting spot, while START_FOLLOWING is measured to the
     * owner, so the two thresholds gate different distances.
     */
    private static final double STOP_FOLLOWING = 0.3;

    /** Respawn beside the owner when the buddy ends up farther away than this. */
    private static final double TELEPORT = 14.0;
    /**
     * Subtracted from vy once per tick, in blocks/tick², whether the buddy is rising or falling.
     */
    private static final float GRAVITY = 0.08F;

    /**
     * Keyed by owner UUID, so each player has at most one buddy. It is only touched from client
     * tick and render callbacks.
     */
    private static final Map<UUID, Buddy> BUDDIES = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();

    private MiniMeRenderer() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(MiniMeRenderer::tick);
        LevelRenderEvents.COLLECT_SUBMITS.register(MiniMeRenderer::render);
    }

    /** Per-tick state of one buddy. */
    private static final class Buddy {
        ClientLevel level;
        double x, y, z, prevX, prevY, prevZ;
        float bodyYaw, prevBodyYaw;
        float headYaw, prevHeadYaw;
        float pitch, prevPitch;
        /** Walk-cycle accumulators, same scheme as {@code AvatarRenderState.walkAnimationPos}. */
        float walkPos, prevWalkPos;
        /** Smoothed planar speed for the walk animation's amplitude ramp. */
        float walkSpeed, prevWalkSpeed;
        /** Vertical velocity in blocks/tick, while jumping or falling. */
        float vy;
        boolean onGround = true;
        boolean following;
        float lookYaw, lookPitch;
        int lookTicks, duckTicks;
        boolean lookAtOwner = true;
        final AvatarRenderState state = new AvatarRenderState();
    }

    /**
     * Runs at the end of every client tick. It spawns or respawns buddies for players wearing the
     * Mini-Me companion, advances each one a step, then prunes stale entries.
     */
    private static void tick(Minecraft client) {
        ClientLevel level = client.level;
        MelneTra melnetra = MelneTra.getOrNull();
        if (level == null || melnetra == null || melnetra.backend() == null || client.isPaused()) {
            // Don't animate while paused; leaving the level drops all buddies.
            if (level == null) {
                BUDDIES.clear();
            }
            return;
        }
        CosmeticManager cosmetics = melnetra.backend().cosmetics();
        for (AbstractClientPlayer player : level.players()) {
            if (!CompanionLayer.MINI_ME.equals(cosmetics.cosmeticId(player.getUUID(), "companion"))) {
                continue;
            }
            Buddy buddy = BUDDIES.get(player.getUUID());
            // Respawn when the buddy is new, belongs to a previous level, or drifted past TELEPORT
            // on either axis. Horizontal and vertical distance are checked separately, so a
            // 14-block fall also triggers it.
            if (buddy == null || buddy.level != level
                    || horizontalDistance(buddy.x, buddy.z, player.getX(), player.getZ()) > TELEPORT
                    || Math.abs(buddy.y - player.getY()) > TELEPORT) {
                buddy = spawn(level, player);
                BUDDIES.put(player.getUUID(), buddy);
            }
            step(level, player, buddy);
        }
        // Equipping another companion, leaving the level, or the owner disappearing dismisses
        // the buddy.
        Iterator<Map.Entry<UUID, Buddy>> it = BUDDIES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Buddy> e = it.next();
            Player owner = level.getPlayerByUUID(e.getKey());
            if (owner == null || e.getValue().level != level
                    || !CompanionLayer.MINI_ME.equals(cosmetics.cosmeticId(e.getKey(), "companion"))) {
                it.remove();
            }
        }
    }

    /**
     * Copies the current values into the prev* fields so the first rendered frame doesn't
     * interpolate from zero.
     */
    private static Buddy spawn(ClientLevel level, AbstractClientPlayer player) {
        Buddy b = new Buddy();
        b.level = level;
        Vec3 spot = spot(player);
        b.x = spot.x;
        b.z = spot.z;
        // Scans from one block above the owner's feet so a ground surface at the owner's own level
        // is found. If no ground is found within the scan, the buddy falls back to the owner's
        // height.
        double ground = groundY(level, b.x, b.z, player.getY() + 1.0);
        b.y = Double.isNaN(ground) ? player.getY() : ground;
        b.bodyYaw = b.headYaw = player.yBodyRot;
        b.prevX = b.x;
        b.prevY = b.y;
        b.prevZ = b.z;
        b.prevBodyYaw = b.bodyYaw;
        b.prevHeadYaw = b.headYaw;
        return b;
    }

    /** The owner's resting side position: behind and to the right, by the body's facing. */
    private static Vec3 spot(AbstractClientPlayer player) {
        // Forward vector for yaw θ is (-sin θ, cos θ), and right is (-cos θ, -sin θ). At yaw 0,
        // forward is +Z and right is -X, giving the spot (x-0.75, z-1.0).
        float yaw = player.yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        double rx = -fz;
        double rz = fx;
        return new Vec3(
                player.getX() - fx * BEHIND + rx * SIDE,
                player.getY(),
                player.getZ() - fz * BEHIND + rz * SIDE);
    }

    /**
     * One tick of movement. The prev* fields must be saved first, because render lerps from them
     * to the new values.
     */
    private static void step(ClientLevel level, AbstractClientPlayer owner, Buddy b) {
        b.prevX = b.x;
        b.prevY = b.y;
        b.prevZ = b.z;
        b.prevBodyYaw = b.bodyYaw;
        b.prevHeadYaw = b.headYaw;
        b.prevPitch = b.pitch;
        b.prevWalkPos = b.walkPos;
        b.prevWalkSpeed = b.walkSpeed;

        // Walk to the resting spot, faster the farther away it is, turning to face travel.
        Vec3 spot = spot(owner);
        double toSpot = horizontalDistance(b.x, b.z, spot.x, spot.z);
        double fromOwner = horizontalDistance(b.x, b.z, owner.getX(), owner.getZ());
        // The extra 1.6 check on the spot distance lets the buddy resume following when the owner
        // turns in place: the spot swings away even though the owner stays close.
        if (!b.following && (fromOwner > START_FOLLOWING || toSpot > 1.6)) {
            b.following = true;
        }
        if (b.following && toSpot < STOP_FOLLOWING) {
            b.following = false;
        }
        double moved = 0;
        if (b.following) {
            // The speed ramps with distance. At 1 block away, 0.16 is clamped into [0.07, 0.3]; at
            // 3 blocks, 0.48 is capped at 0.3, or at 0.42 while sprinting.
            double speed = Mth.clamp(toSpot * 0.16, 0.07, owner.isSprinting() ? 0.42 : 0.3);
            // toSpot is nonzero here, because following implies toSpot ≥ STOP_FOLLOWING.
            double dx = (spot.x - b.x) / toSpot;
            double dz = (spot.z - b.z) / toSpot;
            // Math.min stops the buddy from overshooting the spot on its last step.
            double nx = b.x + dx * Math.min(speed, toSpot);
            double nz = b.z + dz * Math.min(speed, toSpot);
            // Won't walk into a wall: a step-sized ledge is stepped, anything taller is the end
            // of the path for this tick (a new route opens up as the owner moves).
            // The scan starts a block above step height, so a wall that tops out above the step
            // is found and not passed over.
            double groundThere = groundY(level, nx, nz, b.y + 2.25);
            // NaN means no ground was found within the scan, and the buddy is allowed to walk into
            // the gap and fall.
            if (Double.isNaN(groundThere) || groundThere - b.y <= 1.25) {
                moved = horizontalDistance(b.x, b.z, nx, nz);
                b.x = nx;
                b.z = nz;
                // Converts the travel direction into Minecraft yaw: atan2(dz,dx)-90. Moving along
                // +Z gives 0°.
                float targetYaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;
                b.bodyYaw = approachDegrees(b.bodyYaw, targetYaw, 25);
            }
        }

        // Vertical: fall to the ground beneath, jump up onto higher ground. Without ground
        // below, or while the owner flies, ease toward the owner's height instead.
        double ground = groundY(level, b.x, b.z, b.y + 1.25);
        if (!Double.isNaN(ground) && !owner.getAbilities().flying) {
            // The 0.01 tolerance stops floating-point noise from triggering endless jumps on flat
            // ground.
            if (ground > b.y + 0.01) {
                // A new jump impulse only starts from standing or from the descent, so an ongoing
                // rise isn't reset every tick.
                if (b.onGround || b.vy <= 0) {
                    b.vy = 0.32F;
                }
                b.y = Math.min(b.y + b.vy, ground + 0.6); // cap the jump at 0.6 above the ground
                b.vy -= GRAVITY;
                if (b.y < ground) {
                    b.y = ground;
                }
                b.onGround = false;
            } else {
                b.vy -= GRAVITY;
                b.y += b.vy;
                if (b.y <= ground) {
                    b.y = ground;
                    b.vy = 0;
                    b.onGround = true;
                } else {
                    b.onGround = false;
                }
            }
        } else {
            // Eases 20% of the remaining height per tick, so a 5-block gap closes by 1 block on
            // the first tick.
            b.y += (owner.getY() - b.y) * 0.2;
            b.vy = 0;
            b.onGround = false;
        }

        // Walk cycle from actual movement: blocks/tick → the renderer's cycle units.
        float target = Math.min((float) moved * 4 / SCALE, 1);
        b.walkSpeed += (target - b.walkSpeed) * 0.4F;
        b.walkPos += b.walkSpeed;

        idle(owner, b);
    }

    /**
     * Head and body orientation plus random idle behaviour. Ducking still counts down while
     * following, but new looks, hops and ducks are only chosen at rest.
     */
    private static void idle(AbstractClientPlayer owner, Buddy b) {
        if (b.duckTicks > 0) {
            b.duckTicks--;
        }
        if (b.following) {
            b.lookAtOwner = true;
            b.headYaw = approachDegrees(b.headYaw, b.bodyYaw, 20);
            b.pitch += (0 - b.pitch) * 0.3F;
            return;
        }
        // Now and then pick a new look target (more often than not the owner), and maybe
        // hop or duck.
        if (--b.lookTicks <= 0) {
            // 55% of the time the new target is the owner, otherwise a random look.
            b.lookAtOwner = RANDOM.nextFloat() < 0.55F;
            // The random look yaw falls within ±75° of the body, and the random pitch within
            // -30°..+20°.
            b.lookYaw = b.bodyYaw + (RANDOM.nextFloat() - 0.5F) * 150;
            b.lookPitch = (RANDOM.nextFloat() - 0.6F) * 50;
            b.lookTicks = 30 + RANDOM.nextInt(60);
            float r = RANDOM.nextFloat();
            if (r < 0.18F && b.onGround) {
                // This only sets vy. The jump happens in the next tick's vertical step, through
                // the else branch that adds vy.
                b.vy = 0.3F;
            } else if (r < 0.28F) {
                b.duckTicks = 10 + RANDOM.nextInt(12);
            }
        }
        float wantYaw;
        float wantPitch;
        if (b.lookAtOwner) {
            double dx = owner.getX() - b.x;
            double dz = owner.getZ() - b.z;
            // 1.62 is a standard player's eye height, scaled down to the buddy's eye position.
            double dy = owner.getEyeY() - (b.y + 1.62 * SCALE);
            wantYaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;
            wantPitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * Mth.RAD_TO_DEG);
        } else {
            wantYaw = b.lookYaw;
            wantPitch = b.lookPitch;
        }
        b.headYaw = approachDegrees(b.headYaw, wantYaw, 12);
        b.pitch += (Mth.clamp(wantPitch, -60, 60) - b.pitch) * 0.2F;
        // Drag the body along when the head turns too far from it.
        float diff = Mth.wrapDegrees(b.headYaw - b.bodyYaw);
        if (Math.abs(diff) > 50) {
            b.bodyYaw = approachDegrees(b.bodyYaw, b.headYaw, 8);
        }
    }

    /**
     * Submits each buddy's scaled owner model during level rendering, positioned relative to the
     * camera.
     */
    private static void render(LevelRenderContext context) {
        if (BUDDIES.isEmpty()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (level == null) {
            return;
        }
        float pt = client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = context.levelState().cameraRenderState.pos;
        PoseStack pose = context.poseStack();

        for (Map.Entry<UUID, Buddy> e : BUDDIES.entrySet()) {
            Buddy b = e.getValue();
            if (b.level != level) {
                continue;
            }
            Player owner = level.getPlayerByUUID(e.getKey());
            // Buddies are hidden whenever their owner is invisible or spectating.
            if (!(owner instanceof AbstractClientPlayer player)
                    || player.isInvisible() || player.isSpectator()) {
                continue;
            }
            // Interpolated position: buddies step only on ticks.
            double x = Mth.lerp(pt, b.prevX, b.x);
            double y = Mth.lerp(pt, b.prevY, b.y);
            double z = Mth.lerp(pt, b.prevZ, b.z);
            // Skips buddies more than 96 blocks from the camera. The comparison uses squared
            // distance to avoid a sqrt.
            if (cam.distanceToSqr(x, y, z) > 96 * 96) {
                continue;
            }
            if (!(client.getEntityRenderDispatcher().getRenderer(player) instanceof AvatarRenderer<?> renderer)) {
                continue;
            }

            AvatarRenderState s = b.state;
            // Re-skin from the owner's current skin, so skin changes follow along.
            s.skin = player.getSkin();
            s.id = player.getId();
            s.ageInTicks = player.tickCount + pt;
            float body = Mth.rotLerp(pt, b.prevBodyYaw, b.bodyYaw);
            s.bodyRot = body;
            // The head is stored relative to the body and clamped to ±75° so the neck never twists
            // past that.
            s.yRot = Mth.clamp(
                    Mth.wrapDegrees(Mth.rotLerp(pt, b.prevHeadYaw, b.headYaw) - body),
                    -75, 75);
            s.xRot = Mth.lerp(pt, b.prevPitch, b.pitch);
            s.walkAnimationPos = Mth.lerp(pt, b.prevWalkPos, b.walkPos);
            s.walkAnimationSpeed = Mth.lerp(pt, b.prevWalkSpeed, b.walkSpeed);
            s.isCrouching = b.duckTicks > 0;
            // The render state is reused across frames, so every flag is reset explicitly each
            // time. Otherwise stale values would stay in place.
            s.isInWater = false;
            s.isPassenger = false;
            s.isFallFlying = false;
            s.isVisuallySwimming = false;
            s.swimAmount = 0;
            s.isUsingItem = false;
            s.speedValue = 1;
            s.showRightSleeve = true;
            s.showLeftSleeve = true;
            s.showRightPants = true;
            s.showLeftPants = true;
            s.showJacket = true;
            s.showHat = true;

            // Light is sampled 0.3 above the feet so a slab or the floor block itself doesn't read
            // as dark.
            BlockPos at = BlockPos.containing(x, y + 0.3, z);
            int light = LightCoordsUtil.pack(
                    level.getBrightness(LightLayer.BLOCK, at),
                    level.getBrightness(LightLayer.SKY, at));

            pose.pushPose();
            pose.translate(x - cam.x, y - cam.y, z - cam.z);
            pose.scale(SCALE, SCALE, SCALE);
            // The 180 - body rotation and the (-1,-1,1) flip match the vanilla living-entity
            // transform. The -1.501 translate lifts the model so its feet sit on y.
            pose.rotateDegrees(Axis.YP, 180 - body);
            pose.scale(-1, -1, 1);
            pose.translate(0, -1.501, 0);
            context.submitNodeCollector().submitModel(
                    renderer.getModel(), s, pose,
                    RenderTypes.entityTranslucent(s.skin.body().texturePath()),
                    light, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
    }

    /** Top surface of the ground pillar under (x, z), scanning up to 7 blocks down from {@code fromY}. */
    private static double groundY(ClientLevel level, double x, double z, double fromY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int top = Mth.floor(fromY);
        // Scans 7 blocks at most, from fromY's block downward.
        for (int by = top; by > top - 7; by--) {
            pos.set(bx, by, bz);
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                double surface = by + shape.max(Direction.Axis.Y);
                // A shape topping out above fromY, such as a block that reaches above the start
                // height, is skipped rather than returned.
                if (surface <= fromY) {
                    return surface;
                }
            }
        }
        // NaN signals no ground was found, and every caller checks it with Double.isNaN.
        return Double.NaN;
    }

    private static double horizontalDistance(double x0, double z0, double x1, double z1) {
        double dx = x1 - x0;
        double dz = z1 - z0;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static float approachDegrees(float from, float to, float maxStep) {
        // Wrapping takes the shortest way round, so 350°→10° steps +20°, not -340°.
        float diff = Mth.wrapDegrees(to - from);
        return from + Mth.clamp(diff, -maxStep, maxStep);
    }
}
