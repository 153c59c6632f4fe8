package de.melnetra.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import de.melnetra.Frames;
import de.melnetra.MelneTra;
import de.melnetra.backend.CosmeticManager;
import de.melnetra.gui.ClickGUI;
import de.melnetra.gui.screens.CosmeticsPage;
import de.melnetra.modules.render.WaveyCapes;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector.CustomGeometry;
import net.minecraft.client.renderer.SubmitNodeCollector.ModelPartSubmit;
import net.minecraft.client.renderer.SubmitNodeCollector.ModelSubmit;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.backend.BackendServer;

/**
 * Cosmetics worn on the stand-in backend, drawn on the players of a world through the layers
 * the mod registers, and by the mixin-called renderers. The cases run in order on one world.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CosmeticLayersTest {
    /**
     * Exact ARGB colours; vertices are counted by equality, so a changed shade changes the counts.
     */
    private static final int LENS = 0xFF1C1F2E, HALO = 0xFFFFD54A, IRIS = 0xFF8B5CF6;

    @TempDir
    static Path runDir;

    private static BackendServer server;
    private static Host host;
    private static CosmeticManager cosmetics;
    private static AbstractClientPlayer alex, bea;

    @BeforeAll
    static void start() throws Exception {
        server = new BackendServer(null).start();
        for (String id : List.of("hat_tophat", "glasses_shades", "aura_money", "wings_sky", "suit_knight", "cape_sky",
                "badge_melnetra", "companion_eye")) wear("Alex", id);
        for (String id : List.of("hat_tophat", "glasses_shades", "halo_gold", "wings_dragon", "companion_mini_me",
                "badge_melnetra")) {
            wear("Bea", id);
        }
        // The local player wears a suit for the first-person sleeve check and the wait below.
        wear("Player", "suit_knight");
        // Checked in the first case: 4 half pixels lower than Bea's glasses.
        server.as("Alex", "PUT", "/v1/me/cosmetics/offset", "{\"slot\":\"glasses\",\"offset\":4}");
        server.as("Alex", "PUT", "/v1/me/cosmetics/style",
                "{\"slot\":\"aura\",\"style\":{\"currency\":\"euro\",\"color\":\"#3366CC\"}}");
        // Only Alex reports online; Bea never does, so only Alex gets the badge.
        server.as("Alex", "POST", "/v1/me/heartbeat", null);
        // Set before Host.start so the client that starts there uses this server.
        System.setProperty("melnetra.backend", server.url());
        host = Host.start(runDir);
        cosmetics = MelneTra.get().backend().cosmetics();
        host.join(0, 64, 0);
        alex = host.addPlayer("Alex", 2, 64, 3);
        // Both stand at y 64, so their glasses heights compare directly.
        bea = host.addPlayer("Bea", -2, 64, 3);
        // Textures with a URL download on first use: frames until wings, suit and cape are drawn.
        until(() -> !drawn("Alex", "WingsLayer").isEmpty() && !drawn("Alex", "SuitLayer").isEmpty()
                && !drawn("Alex", "CapeLayer").isEmpty() && cosmetics.suitTexture(id("Player"), false) != null);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Buys (with coins given for it) where it is for sale, and equips. */
    private static void wear(String name, String id) {
        server.addUser(name);
        // The purchase status goes unchecked; the equip's 200 is what the setup asserts.
        server.grantCoins(name, 1000, "giveaway", null);
        server.as(name, "POST", "/v1/me/shop/purchase", "{\"cosmeticId\":\"" + id + "\"}");
        // The slot is the prefix before the first underscore: "hat_tophat" gives "hat",
        // "companion_mini_me" gives "companion".
        String slot = id.substring(0, id.indexOf('_'));
        assertEquals(200, server.as(name, "PUT", "/v1/me/cosmetics/equipped",
                "{\"slot\":\"" + slot + "\",\"cosmeticId\":\"" + id + "\"}").status(), id);
    }

    private static UUID id(String name) {
        // Fails when no player of that name is in the level.
        return host.mc.level.players().stream().filter(p -> p.name.equals(name)).findFirst().orElseThrow().getUUID();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        Frames.until(host, 15_000, 5, done);
    }

    /** What one new frame draws in the world on this player by this layer (or COLLECT_SUBMITS, "name tag"). */
    private static List<Object> drawn(String player, String by) {
        // Every call renders its own frame, and draws on the GUI are left out.
        host.render();
        return host.drawn.stream().filter(d -> !d.gui() && player.equals(d.player()) && by.equals(d.by()))
                .map(Host.Drawn::what).toList();
    }

    private static long count(Object geometry, int color) {
        return ((CustomGeometry) geometry).vertices().stream().filter(v -> v.color == color).count();
    }

    private static float maxY(Object geometry) {
        return (float) ((CustomGeometry) geometry).vertices().stream().mapToDouble(v -> v.position.y).max().orElseThrow();
    }

    private static Identifier texture(Object what) {
        return switch (what) {
            case CustomGeometry g -> g.renderType().texture();
            case ModelSubmit m -> m.renderType().texture();
            case ModelPartSubmit m -> m.renderType().texture();
            default -> null;
        };
    }

    @Test
    @Order(1)
    void headAccessoriesSitOnTheHeadWithTheGlassesOffset() {
        List<Object> alexHead = drawn("Alex", "AccessoriesLayer"), beaHead = drawn("Bea", "AccessoriesLayer");
        // Alex: top hat (3 boxes), then the glasses (8 boxes); Bea adds a spinning halo of 24 segments.
        assertEquals(List.of(72, 192), alexHead.stream().map(g -> ((CustomGeometry) g).vertices().size()).toList());
        // The halo is the third geometry: 24 segments of 16 vertices give 384.
        assertEquals(384, count(beaHead.get(2), HALO));
        assertTrue(beaHead.stream().allMatch(g -> texture(g).equals(AccessoriesLayer.WHITE)));
        // Alex's glasses offset 4 lowers them by 4 half pixels against Bea's, both standing at y 64.
        assertTrue(count(alexHead.get(1), LENS) > 0 && count(beaHead.get(1), LENS) > 0);
        // 4 half pixels are 4 × 0.5 / 16 = 0.125 blocks lower.
        assertEquals(-4 * 0.5f / 16f, maxY(alexHead.get(1)) - maxY(beaHead.get(1)), 1e-4);

        // Real headgear hides hat and glasses; the halo stays.
        bea.equipment.put(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        List<Object> helmeted = drawn("Bea", "AccessoriesLayer");
        // Taken off again so later frames draw the hat and glasses.
        bea.equipment.remove(EquipmentSlot.HEAD);
        assertEquals(1, helmeted.size());
        assertEquals(384, count(helmeted.get(0), HALO));
    }

    @Test
    @Order(2)
    void auraWingsSuitAndCapeComeFromTheBackendData() throws Exception {
        // Money aura: a gold ring, then euro notes in the chosen colour (15 glyph cells per note face).
        List<Object> aura = drawn("Alex", "AuraLayer");
        assertEquals("entity_translucent_emissive", ((CustomGeometry) aura.get(0)).renderType().name());
        long body = count(aura.get(1), 0xFF3366CC);
        assertTrue(body > 0);
        // The darker shade is each channel × 0.38, rounded: 0x33 → 0x13, 0x66 → 0x27, 0xCC → 0x4E.
        assertEquals(15 * body, count(aura.get(1), 0xFF000000 | Math.round(0x33 * 0.38f) << 16
                | Math.round(0x66 * 0.38f) << 8 | Math.round(0xCC * 0.38f)));
        // The dollar sign reads the right way round: on a note's front its first row lies up the note.
        server.as("Alex", "PUT", "/v1/me/cosmetics/style", "{\"slot\":\"aura\",\"style\":{\"currency\":\"dollar\"}}");
        // The style change reaches the client asynchronously, so wait for it before drawing.
        until(() -> "dollar".equals(cosmetics.style(id("Alex"), "aura", "currency")));
        // 72 vertices a face, the back first: frame, body, field, then the 13 glyph cells row by row
        List<SubmitNodeCollector.Vertex> note = ((CustomGeometry) drawn("Alex", "AuraLayer").get(1)).vertices();
        Vector3f up = new Vector3f(note.get(75).position).sub(note.get(72).position);
        // The glyph vertex at 84 must lie further up the note than the one at 132, which comes
        // later in row order.
        assertTrue(new Vector3f(note.get(84).position).sub(note.get(132).position).dot(up) > 0);

        // Textured wings: two segments a side with the downloaded sheet; the dragon wings are built.
        List<Object> wings = drawn("Alex", "WingsLayer");
        // Two segments on each of two sides.
        assertEquals(4, wings.size());
        Identifier sheet = texture(wings.get(0));
        // The sheet is registered with the texture manager once downloaded.
        assertTrue(host.mc.getTextureManager().textures.containsKey(sheet));
        assertTrue(wings.stream().allMatch(w -> texture(w).equals(sheet)));
        List<Object> dragon = drawn("Bea", "WingsLayer");
        assertFalse(dragon.isEmpty());
        assertTrue(dragon.stream().allMatch(w -> texture(w).equals(AccessoriesLayer.WHITE)));
        // The team's wings have no file on the server: the sheet that ships with the mod, at full brightness.
        server.grantCosmetic("Bea", "wings_melnetra", 0);
        server.as("Bea", "PUT", "/v1/me/cosmetics/equipped", "{\"slot\":\"wings\",\"cosmeticId\":\"wings_melnetra\"}");
        // The equip change arrives asynchronously.
        until(() -> texture(drawn("Bea", "WingsLayer").getFirst()).equals(CosmeticManager.DEFAULT_WINGS));
        // 15 << 20 | 15 << 4 packs full sky and block light.
        assertTrue(drawn("Bea", "WingsLayer").stream().flatMap(w -> ((CustomGeometry) w).vertices().stream())
                .allMatch(v -> v.light == (15 << 20 | 15 << 4)));

        // Suit: the inflated player model with the downloaded suit; cape: the game's cape layer with the worn cape.
        ModelSubmit suit = (ModelSubmit) drawn("Alex", "SuitLayer").getFirst();
        assertInstanceOf(PlayerModel.class, suit.model());
        assertTrue(host.mc.getTextureManager().textures.containsKey(suit.renderType().texture()));
        ModelPartSubmit cape = (ModelPartSubmit) drawn("Alex", "CapeLayer").getFirst();
        assertTrue(host.mc.getTextureManager().textures.containsKey(cape.renderType().texture()));
        // Bea wears no cape, so the cape layer draws nothing for her.
        assertEquals(List.of(), drawn("Bea", "CapeLayer"));
    }

    @Test
    @Order(3)
    void companionsAndTheMiniMeThatFollowsItsOwner() throws Exception {
        List<Object> eye = drawn("Alex", "CompanionLayer");
        assertTrue(count(eye.get(0), IRIS) > 0);
        // Bea's Mini-Me is not a layer in the world: it walks on its own, drawn at COLLECT_SUBMITS.
        assertEquals(List.of(), drawn("Bea", "CompanionLayer"));
        until(() -> !drawn("Bea", "COLLECT_SUBMITS").isEmpty());
        // It starts within 2 blocks of its owner.
        assertTrue(distanceToBea() < 2);
        bea.z += 10;
        assertTrue(distanceToBea() > 8);
        // After Bea moves 10 blocks away it walks back to within 2.3.
        until(() -> distanceToBea() < 2.3);
        // A wall two blocks tall across the way stops it.
        BlockState stone = new BlockState(0, new VoxelShape(new AABB(0, 0, 0, 1, 1, 1)));
        // A wall at z 17, x -8 to 4, two blocks high: between Bea at z 13 and at z 23 after the
        // move below.
        for (int x = -8; x <= 4; x++) {
            for (int y = 64; y <= 65; y++) host.mc.level.blockStates.put(new BlockPos(x, y, 17), stone);
        }
        bea.z += 10;
        for (int i = 0; i < 60; i++) host.tick();
        assertTrue(distanceToBea() > 5);
        // Cleared so later cases see an empty level.
        host.mc.level.blockStates.clear();

        // The cosmetics page previews the local player with the Mini-Me beside it.
        wear("Player", "companion_mini_me");
        until(() -> "companion_mini_me".equals(cosmetics.cosmeticId(id("Player"), "companion")));
        // Key 229 opens the ClickGUI, which the cast below relies on.
        host.key(229);
        host.release(229);
        ((ClickGUI) host.screen()).showPage(CosmeticsPage.class);
        host.render();
        ModelSubmit mini = (ModelSubmit) host.drawn.stream()
                .filter(d -> d.gui() && d.player().equals("Player") && d.by().equals("CompanionLayer"))
                .findFirst().orElseThrow().what();
        // The Mini-Me uses the local player's own skin.
        assertEquals(host.mc.player.getSkin().body().texturePath(), mini.renderType().texture());
        host.key(41);
        host.release(41);
    }

    private static double distanceToBea() {
        ModelSubmit buddy = (ModelSubmit) drawn("Bea", "COLLECT_SUBMITS").getFirst();
        Vector3f at = buddy.pose().pose().getTranslation(new Vector3f());
        // The level is drawn relative to the camera at the local player's eyes.
        return Math.hypot(at.x + host.mc.player.getX() - bea.getX(), at.z + host.mc.player.getZ() - bea.getZ());
    }

    @Test
    @Order(4)
    void theBadgeShowsForOnlineWearersOnly() {
        // Bea wears the badge too, but has not been online at the backend.
        assertEquals("\uE000 Alex", ((Component) drawn("Alex", "name tag").getFirst()).getString());
        assertEquals("Bea", ((Component) drawn("Bea", "name tag").getFirst()).getString());
    }

    @Test
    @Order(5)
    void mixinCalledRenderers() {
        // CapeLayerMixin hands the cape to the physics cape while Wavey Capes is on.
        WaveyCapes waves = MelneTra.get().modules().get(WaveyCapes.class);
        waves.setEnabled(true);
        AvatarRenderer<AbstractClientPlayer> renderer = host.mc.getEntityRenderDispatcher().widePlayer;
        AvatarRenderState state = renderer.createRenderState(alex, 0f);
        // activeFor returns the module for this state while Wavey Capes is on.
        assertSame(waves, WaveyCapes.activeFor(state));
        Identifier cape = Identifier.fromNamespaceAndPath("melnetra", "cape");
        SubmitNodeCollector collector = new SubmitNodeCollector();
        WaveyCapeRenderer.submit(new PoseStack(), collector, 0, state, renderer.getModel(), false, cape, waves);
        CustomGeometry mesh = collector.customGeometry.getFirst();
        assertEquals("entity_solid", mesh.renderType().name());
        assertEquals(cape, mesh.renderType().texture());
        assertFalse(mesh.vertices().isEmpty());

        // AvatarRendererMixin: the suit sleeve on the local player's first-person arm; the name tag lift.
        SuitLayer.submitFirstPersonArm(new PoseStack(), collector, 0, true);
        SuitLayer.submitFirstPersonArm(new PoseStack(), collector, 0, false);
        // The first call, with true, tilts the sleeve by 0.1; the one with false by -0.1.
        assertEquals(List.of(0.1f, -0.1f), collector.modelParts.stream().map(p -> p.part().zRot).toList());
        assertEquals(cosmetics.suitTexture(id("Player"), false), collector.modelParts.getFirst().renderType().texture());
        assertEquals(8f, AccessoriesLayer.hatHeight("hat_tophat"));
        assertEquals(16.5f, AccessoriesLayer.hatHeight("hat_wizard"));
    }

    @Test
    @Order(6)
    void nothingIsDrawnOnceTakenOffOrWithShowCosmeticsOff() throws Exception {
        server.as("Alex", "PUT", "/v1/me/cosmetics/equipped", "{\"slot\":\"hat\"}");
        // Only the glasses remain once the hat is taken off.
        until(() -> drawn("Alex", "AccessoriesLayer").size() == 1);
        assertTrue(count(drawn("Alex", "AccessoriesLayer").getFirst(), LENS) > 0);

        MelneTra.get().settings().showCosmetics.set(false);
        host.tick();
        host.render();
        // With cosmetics off only the name tags are drawn, and Alex's has no badge.
        assertEquals(List.of("Alex name tag", "Bea name tag"), host.drawn.stream()
                .map(d -> d.player() + " " + d.by()).toList());
        assertEquals("Alex", ((Component) host.drawn.getFirst().what()).getString());
        MelneTra.get().settings().showCosmetics.set(true);
    }
}
