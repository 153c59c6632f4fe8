/*
 * Enables single HUD modules, sets game state on the shared Host and reads the values they draw
 * from rendered frames: coordinates in the other dimension, direction, armor and held items,
 * potion effects, click rates, ping, item counts, biome, session statistics and the scoreboard
 * sidebar. Modules turned on through enable are recorded and switched off after each test, and
 * each test starts by joining again at 0, 64, 0. Settings are changed by their display name
 * through set, which TickModulesTest also imports.
 */
package de.melnetra.modules;

import static de.melnetra.Frames.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melnetra.Frames;
import de.melnetra.MelneTra;
import de.melnetra.modules.misc.SessionStatistics;
import de.melnetra.modules.player.ItemCounter;
import de.melnetra.modules.render.ArmorHUD;
import de.melnetra.modules.render.CPSCounter;
import de.melnetra.modules.render.Coordinates;
import de.melnetra.modules.render.DirectionHUD;
import de.melnetra.modules.render.Keystrokes;
import de.melnetra.modules.render.PingDisplay;
import de.melnetra.modules.render.PotionEffectsHUD;
import de.melnetra.modules.render.ScoreboardModule;
import de.melnetra.modules.world.BiomeDisplay;
import de.melnetra.settings.Setting;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The HUD modules draw their values from the game's state, each in its own element. */
class HudModulesTest {

    @TempDir
    static Path runDir;

    private static Host host;
    /**
     * JUnit makes a new instance for each test, so this list holds only the modules the current
     * test enabled.
     */
    private final List<Module> enabled = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
    }

    @BeforeEach
    void join() {
        host.join(0, 64, 0);
    }

    @AfterEach
    void disable() {
        // Only modules recorded by enable are switched off here; visibility set directly on an
        // element is not undone.
        enabled.forEach(m -> m.setEnabledSilently(false));
    }

    /**
     * Returns the instance the registry holds for this class, the same one the HUD draws from.
     */
    private <M extends Module> M enable(Class<M> type) {
        M module = MelneTra.get().modules().get(type);
        module.setEnabledSilently(true);
        enabled.add(module);
        return module;
    }

    @SuppressWarnings("unchecked")
    static <T> void set(Module module, String setting, T value) {
        ((Setting<T>) module.getSettings().stream().filter(s -> s.getName().equals(setting))
                .findFirst().orElseThrow()).set(value);
    }

    /** The text drawn right after the label on the same line, or null when the label is not drawn. */
    private static String valueAfter(List<DrawnText> frame, String label) {
        for (DrawnText t : frame) {
            // Labels are drawn with a trailing space, so the lookup adds one; the value must start
            // exactly at that label's right end on the same y.
            if (t.text().equals(label + " ")) {
                int x = t.x() + host.mc.font.width(label + " ");
                return frame.stream().filter(v -> v.y() == t.y() && v.x() == x).findFirst().orElseThrow().text();
            }
        }
        // Null rather than a failure, so a test can assert that a label is absent.
        return null;
    }

    @Test
    void coordinatesConvertBetweenNetherAndOverworld() {
        set(enable(Coordinates.class), "Nether/Overworld", true);
        // Overworld 800.5 and -83 divided by 8 give 100.06 and -10.375, floored to 100 and -11.
        host.move(800.5, 64, -83);
        assertEquals("100, -11", valueAfter(host.render(), "Nether"));

        host.mc.level = new ClientLevel(Level.NETHER);
        // In the Nether the same position times 8 gives 6404 and -664.
        assertEquals("6404, -664", valueAfter(host.render(), "Overworld"));

        host.mc.level = new ClientLevel(Level.END);
        List<DrawnText> frame = host.render();
        // In the End neither conversion applies, so neither label is drawn.
        assertEquals(null, valueAfter(frame, "Overworld"));
        assertEquals(null, valueAfter(frame, "Nether"));
    }

    @Test
    void directionFollowsTheYaw() {
        DirectionHUD module = enable(DirectionHUD.class);
        set(module, "Style", "Text");
        // Yaw 450 wraps to 90, which the Text style names West (-X) with the angle 90.0°.
        host.mc.player.yRot = 450;
        assertTrue(texts(host).contains("West (-X) 90.0°"));

        set(module, "Style", "Compass");
        // Yaw 180 faces north, shown as N at 0° in the Compass style.
        host.mc.player.yRot = 180;
        List<String> compass = texts(host);
        assertTrue(compass.contains("N") && compass.contains("0°"), compass.toString());
    }

    @Test
    void armorShowsWornPiecesAndHeldItemWithDurability() {
        ArmorHUD module = enable(ArmorHUD.class);
        ItemStack helmet = new ItemStack(Items.DIAMOND_HELMET);
        // A diamond helmet has 363 durability, so 63 damage leaves 300, shown as a plain count.
        helmet.damage = 63;
        host.equip(EquipmentSlot.HEAD, helmet);
        // The held stack is drawn with its count, 16, next to the armor.
        host.equip(EquipmentSlot.MAINHAND, new ItemStack(Items.ENDER_PEARL, 16));
        List<String> frame = texts(host);
        assertTrue(frame.contains("300") && frame.contains("16"), frame.toString());

        set(module, "Durability", "Percent");
        // In Percent mode 300 of 363 is 82.6 %, rounded to 83%.
        assertTrue(texts(host).contains("83%"));
    }

    @Test
    void potionEffectsShowLevelAndTimeLeft() {
        enable(PotionEffectsHUD.class);
        // 1830 ticks are 91.5 seconds, shown as 1:31 with the half second dropped; amplifier 1
        // adds the level II.
        host.mc.player.activeEffects.add(effect("speed", "Speed", 1830, 1));
        // An infinite duration is drawn as ∞, and amplifier 0 adds no level numeral to the name.
        host.mc.player.activeEffects.add(effect("night_vision", "Night Vision", MobEffectInstance.INFINITE_DURATION, 0));
        List<String> frame = texts(host);
        assertTrue(frame.containsAll(List.of("Speed II", "1:31", "Night Vision", "∞")), frame.toString());
    }

    private static MobEffectInstance effect(String id, String name, int ticks, int amplifier) {
        // The holder is built by hand so the effect has both an id and the display name the HUD
        // draws.
        Holder<MobEffect> holder = new Holder<>(ResourceKey.create(Identifier.withDefaultNamespace(id)),
                new MobEffect(Component.literal(name)));
        return new MobEffectInstance(holder, ticks, amplifier);
    }

    @Test
    void clicksCountInCpsCounterAndKeystrokes() throws InterruptedException {
        enable(CPSCounter.class);
        enable(Keystrokes.class);
        // Two clicks with button 1 and one with button 3 give left 2 and right 1, as both the CPS
        // line and the LMB and RMB keys show.
        host.click(10, 10, 1);
        host.click(10, 10, 1);
        host.click(10, 10, 3);
        List<DrawnText> frame = host.render();
        assertEquals("2 | 1", valueAfter(frame, "CPS"));
        List<String> texts = frame.stream().map(DrawnText::text).toList();
        assertTrue(texts.containsAll(List.of("W", "A", "S", "D", "LMB", "2 CPS", "RMB", "1 CPS")), texts.toString());

        // A second later the clicks no longer count.
        Thread.sleep(1001);
        // Both sides drop to 0 together, since all three clicks were made before the sleep.
        assertEquals("0 | 0", valueAfter(host.render(), "CPS"));
    }

    @Test
    void sessionKeepsTheHighestLeftCpsWithoutACpsDisplayUntilTheNextJoin() throws InterruptedException {
        // Only the session element is made visible and no CPS module is enabled, so the peak is
        // tracked without a CPS display.
        MelneTra.get().hud().get("session_stats").setVisible(true);
        for (int i = 0; i < 4; i++) host.click(10, 10, 1);
        Thread.sleep(1001); // the clicks no longer count, their peak stays
        // The peak is the burst of four left clicks, kept after the rate itself has fallen to 0.
        assertEquals("4", valueAfter(host.render(), "Max CPS"));
        host.join(0, 64, 0);
        // The tick after the join lets the join handling start a new session, as in the session
        // statistics test, and the peak starts again at 0.
        host.tick();
        assertEquals("0", valueAfter(host.render(), "Max CPS"));
    }

    @Test
    void pingComesFromTheOwnPlayerListEntry() {
        enable(PingDisplay.class);
        // The latency is read from the own player's entry in the connection's player list, looked
        // up by the player's UUID.
        host.mc.connection.getPlayerInfo(host.mc.player.getUUID()).latency = 87;
        assertEquals("87 ms", valueAfter(host.render(), "Ping"));
    }

    @Test
    void itemCounterCountsEveryInventorySlot() {
        enable(ItemCounter.class);
        // Ender pearls: 5 in the main hand plus 16 in slot 12 give 21; arrows 64 plus 3 give 67;
        // the single offhand totem gives 1.
        host.equip(EquipmentSlot.MAINHAND, new ItemStack(Items.ENDER_PEARL, 5));
        host.mc.player.getInventory().items[12] = new ItemStack(Items.ENDER_PEARL, 16);
        host.mc.player.getInventory().items[20] = new ItemStack(Items.ARROW, 64);
        host.mc.player.getInventory().items[21] = new ItemStack(Items.ARROW, 3);
        host.equip(EquipmentSlot.OFFHAND, new ItemStack(Items.TOTEM_OF_UNDYING));
        host.tick();
        List<String> frame = texts(host);
        assertTrue(frame.containsAll(List.of("21", "67", "1")), frame.toString());
    }

    @Test
    void biomeAndDimensionAreTitleCased() {
        enable(BiomeDisplay.class);
        host.mc.level = new ClientLevel(Level.NETHER);
        // The biome id soul_sand_valley becomes Soul Sand Valley, with underscores turned into
        // spaces and each word capitalised; Level.NETHER is shown as The Nether.
        host.mc.level.defaultBiome = new Holder<>(
                ResourceKey.create(Identifier.withDefaultNamespace("soul_sand_valley")), new Biome());
        host.tick();
        List<DrawnText> frame = host.render();
        assertEquals("Soul Sand Valley", valueAfter(frame, "Biome"));
        assertEquals("The Nether", valueAfter(frame, "Dimension"));
    }

    @Test
    void sessionStatisticsCountDistanceBlocksAndHits() {
        SessionStatistics module = MelneTra.get().modules().get(SessionStatistics.class);
        // Visibility is set on every element the module owns, without enabling the module.
        module.getHudElements().forEach(e -> e.setVisible(true));
        host.tick(); // the join's WorldJoin runs after this tick and starts a new session
        host.tick();
        // The step from 0, 0 to 3, 4 is 5 m, a 3-4-5 triangle.
        host.move(3, 64, 4);
        host.tick();
        // The 97 m jump to x 100 must not add to the distance, which stays at 5 m.
        host.move(100, 64, 4);
        host.tick();
        // One broken block and one attack on a living entity give 1 each.
        host.breakBlock(1, 63, 0);
        host.attack(new LivingEntity());
        List<DrawnText> frame = host.render();
        assertEquals("5 m", valueAfter(frame, "Distance"));
        assertEquals("1", valueAfter(frame, "Blocks"));
        assertEquals("1", valueAfter(frame, "Hits"));
        // Less than a second has passed since the session started, so the timer reads 00:00.
        assertEquals("00:00", valueAfter(frame, "Session"));
    }

    @Test
    void scoreboardDrawsTheSidebarSortedWithoutHiddenEntries() {
        ScoreboardModule module = enable(ScoreboardModule.class);
        Objective objective = new Objective("stats", Component.literal("My Server"));
        // The objective is shown because it sits in the SIDEBAR display slot.
        host.mc.level.scoreboard.displayObjectives.put(DisplaySlot.SIDEBAR, objective);
        host.mc.level.scoreboard.scores.put(objective, List.of(
                new PlayerScoreEntry("Kills", 3, null, null),
                new PlayerScoreEntry("#hidden", 9, null, null),
                new PlayerScoreEntry("Coins", 12, null, null)));
        host.tick();
        List<String> frame = texts(host);
        int title = frame.indexOf("My Server");
        // The title comes first, then the entries by score from highest, Coins 12 before Kills 3,
        // each name followed by its number; the entry starting with # is left out.
        assertEquals(List.of("My Server", "Coins", "12", "Kills", "3"), frame.subList(title, title + 5));
        assertFalse(frame.contains("#hidden"));
        // the numbers keep the server's red while Number Color is white, else take that colour
        assertEquals(0xFFFF5555, Frames.find(host, "12").color());
        set(module, "Number Color", 0xFF55FF55);
        assertEquals(0xFF55FF55, Frames.find(host, "12").color());
    }
}
