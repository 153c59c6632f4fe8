/*
 * Collects statistics for the current session: elapsed time, distance moved, blocks broken and
 * hits on living entities. It shows them in a session timer and a detailed lines element.
 * Subscriptions on the client event bus raise the counters, the tick handler adds up the distance
 * between positions, and each WorldJoin resets everything, including the maximum kept by the
 * client's CPS tracker. The HUD elements build their text from the fields each time they are
 * asked, so the shown values always reflect the current counters.
 */
package de.melnetra.modules.misc;

import de.melnetra.MelneTra;
import de.melnetra.core.Events;
import de.melnetra.hud.LinesHUDElement;
import de.melnetra.hud.TextHUDElement;
import de.melnetra.modules.Category;

import java.util.List;
import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;

public class SessionStatistics extends de.melnetra.modules.Module {

    private long sessionStart = System.currentTimeMillis();
    private double distance;
    private int blocksBroken;
    private int hits;

    /**
     * NaN means "no previous position"; a tick that finds NaN only records the position and adds
     * no distance.
     */
    private double lastX = Double.NaN;
    private double lastY;
    private double lastZ;

    public SessionStatistics() {
        super("Session Statistics", "Session time, distance, blocks broken and more",
                Category.MISC, true);

        MelneTra.get().events().subscribe(Events.WorldJoin.class, e -> reset());
        MelneTra.get().events().subscribe(Events.BlockBreak.class, e -> blocksBroken++);
        MelneTra.get().events().subscribe(Events.AttackEntity.class, e -> {
            if (e.target() instanceof LivingEntity) {
                hits++;
            }
        });
        MelneTra.get().events().subscribe(Events.ClientTick.class, e -> trackDistance());

        hud(new TextHUDElement("session_time", "Session Time", 0.995, 0.0) {
            @Override
            protected String getLabel() {
                return "Session";
            }

            @Override
            protected String getValue(boolean preview) {
                return formatTime(System.currentTimeMillis() - sessionStart);
            }
        });

        hud(new LinesHUDElement("session_stats", "Session Stats", 0.995, 0.07) {
            {
                hiddenByDefault();
            }

            @Override
            protected List<LinesHUDElement.Line> getLines(boolean preview) {
                // Max CPS comes from the client's shared CPS tracker, whose maximum reset clears
                // as well.
                return List.of(
                        new LinesHUDElement.Line("Time", formatTime(System.currentTimeMillis() - sessionStart)),
                        new LinesHUDElement.Line("Distance", String.format(Locale.ROOT, "%.0f m", distance)),
                        new LinesHUDElement.Line("Blocks", String.valueOf(blocksBroken)),
                        new LinesHUDElement.Line("Hits", String.valueOf(hits)),
                        new LinesHUDElement.Line("Max CPS", String.valueOf(MelneTra.get().cps().getMaxLeftCps())));
            }
        });
    }

    private void trackDistance() {
        // Without a player the previous position is dropped, so the jump between the old and new
        // position after a world change is never measured.
        if (mc.player == null) {
            lastX = Double.NaN;
            return;
        }
        double x = mc.player.getX();
        double y = mc.player.getY();
        double z = mc.player.getZ();
        if (!Double.isNaN(lastX)) {
            double dx = x - lastX;
            double dy = y - lastY;
            double dz = z - lastZ;
            // Straight-line distance in 3D since the last tick, so climbing and falling count too.
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Ignore teleports/respawns so they don't count as walked distance
            if (d < 10) {
                distance += d;
            }
        }
        // The position is stored even when a step of 10 or more was skipped, so counting resumes
        // from the new spot; e.g. a 0.3 block step is added, a 50 block teleport is not.
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    /**
     * Besides world joins, any caller can start a fresh session here; clearing lastX makes the
     * next tick a baseline tick.
     */
    public void reset() {
        sessionStart = System.currentTimeMillis();
        distance = 0;
        blocksBroken = 0;
        hits = 0;
        lastX = Double.NaN;
        MelneTra.get().cps().resetMax();
    }

    /**
     * Integer division drops partial seconds, and hours appear only when non-zero, e.g. 3,725,000
     * ms gives 3725 s and "1:02:05", while 65,000 ms gives "01:05".
     */
    private static String formatTime(long ms) {
        long s = ms / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        return h > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.ROOT, "%02d:%02d", m, sec);
    }
}
