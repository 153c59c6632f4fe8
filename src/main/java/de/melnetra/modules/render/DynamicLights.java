package de.melnetra.modules.render;

import de.melnetra.core.Events;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.settings.ModeSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Lets held light sources (torches, lanterns, glowing blocks, lava) and
 * optionally glowing dropped items light up the area around them.
 *
 * <p>The light value for a block is provided by {@link #lightAt}, and the
 * affected chunk sections are marked for a rebuild ({@link #markDirty})
 * whenever a source appears, disappears or moves — see {@link #update}.
 */
public class DynamicLights extends de.melnetra.modules.Module {

    /**
     * Four values per source: x, y, z and the light level. Replaced as a whole
     * array so readers always see a consistent, fully-built snapshot.
     */
    private static volatile float[] sources = new float[0];

    /**
     * Everyone collects every player's held light in the world; Only me considers just the local
     * player.
     */
    private final ModeSetting players =
            add(new ModeSetting("Players", "Whose held items give light", "Everyone", "Everyone", "Only me"));
    private final BooleanSetting droppedItems =
            add(new BooleanSetting("Dropped Items", "Glowing items on the ground give light", true));
    private final ModeSetting updateRate = add(new ModeSetting("Update Rate",
            "How often moving lights are updated. Lower = more FPS", "Balanced", "Smooth", "Balanced", "Performance"));

    /**
     * At most this many of the closest candidates become sources each update; further ones give no
     * light.
     */
    static final int MAX_SOURCES = 12;
    /**
     * Squared into maxSq in update, so a candidate counts only when within 48 blocks of the local
     * player (48 * 48 = 2304).
     */
    static final int MAX_DISTANCE = 48;
    /** Counts ticks so updates only run at the interval picked by Update Rate. */
    private int tickCounter;
    /**
     * Entity id -> the (block-snapped) source it last contributed — used to work
     * out which chunk sections need a rebuild when the set of sources changes.
     */
    private Map<Integer, int[]> lastSources = new HashMap<>();

    /** The world the current {@link #lastSources} snapshot belongs to. */
    private ClientLevel lastLevel;

    public DynamicLights() {
        super("Dynamic Lights", "A torch in your hand or offhand lights up the area", Category.RENDER, true);
        on(Events.ClientTick.class, e -> update());
    }

    @Override
    protected void onDisable() {
        // Clear the sources first so rebuilt sections are lit without the dynamic light.
        sources = new float[0];
        // Only rebuild sections when the world the snapshot belongs to still exists.
        if (mc.level != null && mc.level == lastLevel) {
            for (int[] s : lastSources.values()) markDirty(s);
        }
        lastSources = new HashMap<>();
        lastLevel = null;
    }

    /**
     * The light level at the given block: for each source, its level minus the
     * distance to the block's center, taking the maximum over all sources.
     *
     * @return the block-light level (0-15), or 0 when there's nothing nearby
     */
    public static int lightAt(int x, int y, int z) {
        // Read the volatile field once so the whole loop works on one snapshot even if update
        // swaps in a new array.
        float[] s = sources;
        if (s.length == 0) return 0;
        float px = x + 0.5F;
        float py = y + 0.5F;
        float pz = z + 0.5F;
        float best = 0F;
        // Steps four floats at a time; sources always holds whole x, y, z, level groups.
        for (int i = 0; i < s.length; i += 4) {
            float level = s[i + 3];
            float dx = px - s[i];
            float dy = py - s[i + 1];
            float dz = pz - s[i + 2];
            // Cheap axis-aligned test first, so out-of-range sources skip the sqrt.
            if (Math.abs(dx) > level || Math.abs(dy) > level || Math.abs(dz) > level) continue;
            // Light falls off by one level per block of straight-line distance, so a level-15
            // source reaches about 15 blocks.
            float light = level - (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (light > best) best = light;
        }
        // Rounds to the nearest level and caps at 15: a level-14 source 0.6 blocks away gives
        // 13.4, which becomes 13.
        return Math.min(15, (int) (best + 0.5F));
    }

    public static int lightAt(BlockPos pos) {
        return lightAt(pos.getX(), pos.getY(), pos.getZ());
    }

    private void update() {
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            sources = new float[0];
            lastSources = new HashMap<>();
            lastLevel = null;
            return;
        }
        // A new level discards the old snapshot and is updated right away.
        boolean newLevel = level != lastLevel;
        if (newLevel) {
            lastSources = new HashMap<>();
            lastLevel = level;
        }
        // Update Rate picks how many ticks pass between updates: Smooth every
        // tick, Balanced every second, Performance every fourth.
        int interval = updateRate.is("Smooth") ? 1 : updateRate.is("Performance") ? 4 : 2;
        // The counter grows across levels; a new level skips the interval check so its lights show
        // on the first tick.
        if (!newLevel && ++tickCounter % interval != 0) return;
        // Collect every candidate first, then keep only the closest ones.
        List<Candidate> candidates = new ArrayList<>();
        double maxSq = (double) MAX_DISTANCE * MAX_DISTANCE;
        if (players.is("Only me")) {
            addCandidate(mc.player, heldLight(mc.player), maxSq, candidates);
        } else {
            for (AbstractClientPlayer player : level.players())
                addCandidate(player, heldLight(player), maxSq, candidates);
        }
        if (droppedItems.isEnabled()) {
            // The distance is also checked in addCandidate; this test skips computing item light
            // for far items.
            for (Entity entity : level.entitiesForRendering())
                if (entity instanceof ItemEntity item && entity.distanceToSqr(mc.player) <= maxSq)
                    addCandidate(item, itemLight(item.getItem(), item.isUnderWater()), maxSq, candidates);
        }
        // Nearest first, so the MAX_SOURCES cut below drops the farthest candidates.
        candidates.sort(Comparator.comparingDouble(Candidate::distanceSq));

        List<float[]> found = new ArrayList<>();
        Map<Integer, int[]> current = new HashMap<>();
        for (int i = 0; i < Math.min(MAX_SOURCES, candidates.size()); i++) {
            Candidate c = candidates.get(i);
            addSource(c.entity(), c.light(), found, current);
        }

        float[] next = new float[found.size() * 4];
        for (int i = 0; i < found.size(); i++) System.arraycopy(found.get(i), 0, next, i * 4, 4);
        // Publish the finished array in one write; lightAt never sees a half-filled array.
        sources = next;

        // Rebuild the chunk sections whose brightness can have changed: for every
        // source that appeared, disappeared, or moved, the old and new areas.
        // An unchanged source causes no rebuild.
        for (Map.Entry<Integer, int[]> e : current.entrySet()) {
            int[] old = lastSources.get(e.getKey());
            // Arrays.equals compares block-snapped position and level, so movement within the same
            // block rebuilds nothing.
            if (old == null || !Arrays.equals(old, e.getValue())) {
                // Rebuilding the old area clears the light left behind after a move or a level
                // change.
                if (old != null) markDirty(old);
                markDirty(e.getValue());
            }
        }
        for (Map.Entry<Integer, int[]> e : lastSources.entrySet()) {
            if (!current.containsKey(e.getKey())) markDirty(e.getValue());
        }
        // Becomes the baseline for the next update and for onDisable.
        lastSources = current;
    }

    private record Candidate(Entity entity, int light, double distanceSq) {}

    private void addCandidate(Entity entity, int light, double maxSq, List<Candidate> out) {
        if (light <= 0 || entity.isRemoved()) return;
        double d = entity.distanceToSqr(mc.player);
        if (d <= maxSq) out.add(new Candidate(entity, light, d));
    }

    /** Records one source's position and level for {@link #lightAt}, and its
     *  block-snapped position and level in the entity-id-keyed map that
     *  decides which chunk sections to rebuild. */
    private static void addSource(Entity entity, int light, List<float[]> found, Map<Integer, int[]> current) {
        // Candidates were already filtered the same way, so this repeats that check.
        if (light <= 0 || entity.isRemoved()) return;
        // Dropped items sit 0.25 above their position; held lights a bit below
        // eye level.
        float x = (float) entity.getX();
        // Items rise 0.25 above their position; players' lights sit 0.4 below eye height.
        float y = (float) (entity instanceof ItemEntity ? entity.getY() + 0.25 : entity.getEyeY() - 0.4);
        float z = (float) entity.getZ();
        found.add(new float[] {x, y, z, light});
        current.put(entity.getId(),
                new int[] {(int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z), light});
    }

    /** The brightest light item held in either hand (0 for spectators). */
    private static int heldLight(AbstractClientPlayer player) {
        if (player.isSpectator()) return 0;
        boolean water = player.isUnderWater();
        return Math.max(itemLight(player.getMainHandItem(), water), itemLight(player.getOffhandItem(), water));
    }

    /** Light emission of one item — 0 for torches under water. Read from the
     *  block's default state for block items. */
    private static int itemLight(ItemStack stack, boolean underWater) {
        if (stack.isEmpty()) return 0;
        Item item = stack.getItem();
        // Lava buckets aren't block items, so their level is given directly.
        if (item == Items.LAVA_BUCKET) return 15;
        // Torches give no light under water, as the held item would be doused.
        if (underWater && (item == Items.TORCH || item == Items.SOUL_TORCH || item == Items.COPPER_TORCH)) return 0;
        return item instanceof BlockItem block ? block.getBlock().defaultBlockState().getLightEmission() : 0;
    }

    /**
     * Marks the chunk sections within {@code s}'s light radius
     * ({@code s[3] - 0.5}) for a rebuild: every section whose nearest block
     * lies within that radius of the source.
     */
    private void markDirty(int[] s) {
        int x = s[0], y = s[1], z = s[2];
        // lightAt adds 0.5 by rounding, so a level becomes 0 at distance level - 0.5; a level-1
        // source reaches 0.5 blocks.
        float r = s[3] - 0.5F;
        if (r <= 0F) return;
        int ir = (int) Math.ceil(r);
        float rSq = r * r;
        // Shifting right by 4 is floor division by 16, which also holds for negative coordinates:
        // -1 >> 4 is -1.
        int sx0 = (x - ir) >> 4, sx1 = (x + ir) >> 4;
        int sz0 = (z - ir) >> 4, sz1 = (z + ir) >> 4;
        for (int sx = sx0; sx <= sx1; sx++) {
            float dx = axisDistance(x, sx);
            for (int sz = sz0; sz <= sz1; sz++) {
                float dz = axisDistance(z, sz);
                if (dx * dx + dz * dz > rSq) continue; // horizontal check first
                for (int sy = (y - ir) >> 4; sy <= (y + ir) >> 4; sy++) {
                    float dy = axisDistance(y, sy);
                    // Only sections whose nearest block is within the radius are rebuilt, not the
                    // whole bounding cube.
                    if (dx * dx + dy * dy + dz * dz <= rSq)
                        mc.levelExtractor.setSectionDirty(sx, sy, sz);
                }
            }
        }
    }

    /** Least distance along one axis from a source in the given block to the
     *  centre of the nearest block of a chunk section (0 when the block lies
     *  inside it): the source may sit up to a block's width off its block's
     *  corner, so half a block less than block to block. */
    private static float axisDistance(int block, int section) {
        // A section covers block coordinates section*16 to section*16+15; section 2 covers 32 to
        // 47.
        int min = section << 4, max = min + 15;
        return block < min ? min - block - 0.5F : (block > max ? block - max - 0.5F : 0F);
    }
}
