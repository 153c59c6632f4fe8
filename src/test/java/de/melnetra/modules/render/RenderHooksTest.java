/*
 * Calls the render-side entry points of Tab Ping, Own Nametag, Hide Armor, Wavey Capes, Dynamic
 * Lights and Item Physics directly, with hand-built render states and entities. The tests then
 * check drawn text, render-state fields, submitted geometry or light levels. One host, the local
 * player at (0.5, 64, 0.5) and a second player named Alex 3 blocks east are shared by every test.
 * So each test sets module enablement, settings and equipment back the way it found them before
 * returning. Two nested classes give an item entity and its render state the extra fields Item
 * Physics reads and writes.
 */
package de.melnetra.modules.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import de.melnetra.MelneTra;
import de.melnetra.gui.Theme;
import de.melnetra.modules.Module;
import de.melnetra.render.ItemPhysicsData;
import de.melnetra.render.WaveyCapeRenderer;
import de.melnetra.settings.Setting;
import de.melnetra.util.ColorUtil;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Tab Ping, Hide Armor, Wavey Capes, Dynamic Lights and Item Physics: what their mixins read, called
 * the way the mixins call it (mixins are not woven into the stand-in).
 */
class RenderHooksTest {

    @TempDir
    static Path runDir;

    private static Host host;
    private static LocalPlayer me;
    private static AbstractClientPlayer other;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(runDir);
        // The half-block offsets centre the player in block (0, 64, 0), so its head block is (0,
        // 65, 0).
        me = host.join(0.5, 64, 0.5);
        // Alex stands at x 3.5, so his head lights block (3, 65, 0) in the Dynamic Lights test.
        other = new AbstractClientPlayer();
        other.name = "Alex";
        other.x = 3.5;
        other.y = 64;
        other.z = 0.5;
        host.mc.level.players.add(other);
    }

    private static <M extends Module> M module(Class<M> type) {
        return MelneTra.get().modules().get(type);
    }

    @SuppressWarnings("unchecked")
    private static <T> Setting<T> setting(Module module, String name) {
        // Looks a setting up by its display name; the unchecked cast trusts the caller's type, and
        // a missing name throws.
        return (Setting<T>) module.getSettings().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    /** PlayerTabOverlayMixin: the ping column's width, then the numeric ping in place of the icon. */
    @Test
    void tabPingWritesColouredRightAlignedNumbers() {
        TabPing tabPing = TabPing.active();
        // Tab Ping must be active without being switched on here, so it is on by default.
        assertNotNull(tabPing);
        assertEquals(6 * 6 + 3, tabPing.columnWidth(host.mc.font));

        PlayerInfo mine = host.mc.connection.getPlayerInfo(me.getUUID());
        mine.latency = 42;
        PlayerInfo theirs = new PlayerInfo(new GameProfile(UUID.randomUUID(), "Alex"));
        theirs.latency = 250;
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(854, 480);
        // A true result in Number mode goes with the ping text being drawn by the call itself.
        assertTrue(tabPing.render(g, host.mc.font, 50, 100, 10, mine));
        assertTrue(tabPing.render(g, host.mc.font, 50, 100, 20, theirs));
        // Right-aligned at 149: "42ms" is 4 characters at 6 px each, so x = 149 - 24; "250ms" is 5
        // characters, so x = 149 - 30.
        assertEquals(new DrawnText("42ms", 149 - 24, 10, Theme.accent()), g.texts.get(0));
        // The colour comes from healthColor of 1 - 250/300, about 0.17, so pings nearer 300 move
        // further along that scale.
        assertEquals(new DrawnText("250ms", 149 - 30, 20, ColorUtil.healthColor(1f - 250 / 300f)), g.texts.get(1));

        // A latency of -1 is drawn as a grey question mark.
        theirs.latency = -1;
        setting(tabPing, "Display").set("Number + Icon");
        // In Number + Icon mode render returns false. The text then ends 12 px further left, at
        // 149 - 12, and the 1-character "?" starts 6 px before that.
        assertFalse(tabPing.render(g, host.mc.font, 50, 100, 30, theirs));
        assertEquals(new DrawnText("?", 149 - 12 - 6, 30, 0xFFAAAAAA), g.texts.get(2));
        setting(tabPing, "Display").set("Number");

        // Disabling the module makes active() return null; it is re-enabled because other tests
        // expect the default.
        tabPing.setEnabledSilently(false);
        assertNull(TabPing.active());
        tabPing.setEnabledSilently(true);
    }

    /** LivingEntityRendererMixin: whether the local player's own name tag is shown (F5). */
    @Test
    void ownNametagIsShownUnlessF1HidesTheHud() {
        OwnNametag nametag = module(OwnNametag.class);
        // The name tag is not forced while the module is off.
        assertFalse(OwnNametag.shouldForce());
        nametag.setEnabledSilently(true);
        assertTrue(OwnNametag.shouldForce());
        // The first F1 press turns the forcing off; with Hide With F1 off it stays forced even
        // while F1 is in effect.
        host.key(58); // F1
        assertFalse(OwnNametag.shouldForce());
        setting(nametag, "Hide With F1").set(false);
        assertTrue(OwnNametag.shouldForce());
        // Pressing F1 again undoes the first press, so later tests start with the normal HUD
        // state.
        host.key(58);
        nametag.setEnabledSilently(false);
    }

    /** AvatarRendererMixin: at the end of extracting a player's render state. */
    @Test
    void hideArmorBlanksArmourButNotElytraForTheChosenPlayers() {
        me.equipment.put(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        me.equipment.put(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
        other.equipment.put(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        HideArmor hideArmor = module(HideArmor.class);
        hideArmor.setEnabledSilently(true);

        // Each check builds a fresh render state and then applies Hide Armor, in the order the
        // renderer does.
        AvatarRenderState mine = extract(me);
        HideArmor.apply(me, mine);
        // The default player choice blanks only the local player's armour; the elytra in the chest
        // slot stays.
        assertTrue(mine.headEquipment.isEmpty());
        assertTrue(mine.chestEquipment.is(Items.ELYTRA));
        AvatarRenderState theirs = extract(other);
        HideArmor.apply(other, theirs);
        assertTrue(theirs.headEquipment.is(Items.DIAMOND_HELMET));

        // Everyone but me reverses that: Alex's helmet is blanked and the local player's is kept.
        setting(hideArmor, "Players").set("Everyone but me");
        mine = extract(me);
        HideArmor.apply(me, mine);
        assertTrue(mine.headEquipment.is(Items.DIAMOND_HELMET));
        theirs = extract(other);
        HideArmor.apply(other, theirs);
        assertTrue(theirs.headEquipment.isEmpty());
        hideArmor.setEnabledSilently(false);
    }

    private static AvatarRenderState extract(AbstractClientPlayer player) {
        // Both states come from the wide-model player renderer, the same one the cape test submits
        // with.
        AvatarRenderState state = host.mc.entityRenderDispatcher.widePlayer.createRenderState();
        host.mc.entityRenderDispatcher.widePlayer.extractRenderState(player, state, 1f);
        return state;
    }

    /** CapeLayerMixin: decides per player whether the wavey renderer takes over the cape. */
    @Test
    void waveyCapesTakeOverTheCapeForTheChosenPlayers() {
        // Gives Alex a skin with a cape texture, keeping his body texture, so a cape exists to
        // take over.
        other.skin = new PlayerSkin(other.skin.body(),
                new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace("cape")), null, PlayerModelType.WIDE, true);
        AvatarRenderState theirs = extract(other);
        // Returns null while the module is off, even though Alex has a cape.
        assertNull(WaveyCapes.activeFor(theirs));

        WaveyCapes capes = module(WaveyCapes.class);
        capes.setEnabledSilently(true);
        assertEquals(capes, WaveyCapes.activeFor(theirs));
        AvatarRenderer<AbstractClientPlayer> renderer = host.mc.entityRenderDispatcher.widePlayer;
        SubmitNodeCollector collector = new SubmitNodeCollector();
        WaveyCapeRenderer.submit(new PoseStack(), collector, 0xF000F0, theirs, renderer.getModel(), false,
                theirs.skin.cape().texturePath(), capes);
        // One call to submit must add exactly one custom geometry entry, the drawn cape.
        assertEquals(1, collector.customGeometry.size());

        // Only me stops the takeover for Alex and keeps it for the local player.
        setting(capes, "Players").set("Only me");
        assertNull(WaveyCapes.activeFor(theirs));
        assertEquals(capes, WaveyCapes.activeFor(extract(me)));
        capes.setEnabledSilently(false);
    }

    /** EntityRendererMixin and LevelExtractorMixin read lightAt; the module collects sources each tick. */
    @Test
    void dynamicLightsLightTheBlocksAroundHeldAndDroppedLights() {
        DynamicLights lights = module(DynamicLights.class);
        assertTrue(lights.isEnabled());
        BlockPos head = new BlockPos(0, 65, 0);
        // With nothing held, the light at the head block is 0.
        host.tick();
        assertEquals(0, DynamicLights.lightAt(head));

        me.equipment.put(EquipmentSlot.MAINHAND, new ItemStack(Items.TORCH));
        host.mc.levelExtractor.dirtySections.clear();
        // Two ticks after each change, so the module has collected the new sources before lightAt
        // is read.
        tick(2);
        assertEquals(14, DynamicLights.lightAt(head));
        // Light drops by 1 per block from 14 at the head: 5 blocks away along x gives 14 - 5 = 9.
        assertEquals(9, DynamicLights.lightAt(new BlockPos(5, 65, 0)));
        // The head block's section is marked dirty: block y 65 falls in section 65 / 16 = 4.
        assertTrue(host.mc.levelExtractor.dirtySections.contains(new org.joml.Vector3i(0, 4, 0)));

        // Under water the held torch gives no light, but the lava bucket in the off hand still
        // gives 15.
        me.underWater = true;
        tick(2);
        assertEquals(0, DynamicLights.lightAt(head));
        me.equipment.put(EquipmentSlot.OFFHAND, new ItemStack(Items.LAVA_BUCKET));
        tick(2);
        assertEquals(15, DynamicLights.lightAt(head));
        me.underWater = false;
        me.equipment.clear();

        ItemEntity near = new ItemEntity(new ItemStack(Items.TORCH));
        near.x = 10.5;
        near.y = 64;
        near.z = 0.5;
        ItemEntity far = new ItemEntity(new ItemStack(Items.TORCH));
        far.x = 60.5;
        far.y = 64;
        far.z = 0.5;
        host.mc.level.entities.add(near);
        host.mc.level.entities.add(far);
        other.equipment.put(EquipmentSlot.MAINHAND, new ItemStack(Items.TORCH));
        tick(2);
        // A torch item 10 blocks away gives light around it. The one at x 60.5 gives none at its
        // block, and Alex's held torch lights his head block.
        assertEquals(14, DynamicLights.lightAt(new BlockPos(10, 64, 0)));
        assertEquals(0, DynamicLights.lightAt(new BlockPos(60, 64, 0)));
        assertEquals(14, DynamicLights.lightAt(new BlockPos(3, 65, 0)));

        // Only me and no dropped items remove both the item's light and Alex's.
        setting(lights, "Players").set("Only me");
        setting(lights, "Dropped Items").set(false);
        tick(2);
        assertEquals(0, DynamicLights.lightAt(new BlockPos(10, 64, 0)));
        assertEquals(0, DynamicLights.lightAt(new BlockPos(3, 65, 0)));
        setting(lights, "Players").set("Everyone");
        setting(lights, "Dropped Items").set(true);
        tick(2);

        // Cleared first so that the disable step alone must mark sections dirty.
        host.mc.levelExtractor.dirtySections.clear();
        lights.setEnabledSilently(false);
        // Disabling drops the light at once, without a tick, and marks sections for rebuilding.
        assertEquals(0, DynamicLights.lightAt(new BlockPos(10, 64, 0)));
        assertFalse(host.mc.levelExtractor.dirtySections.isEmpty());
        lights.setEnabledSilently(true);
        host.mc.level.entities.clear();
        other.equipment.clear();
    }

    private static void tick(int n) {
        // Runs n client ticks in a row.
        for (int i = 0; i < n; i++) host.tick();
    }

    /** An item entity as ItemEntityMixin weaves it: the physics values kept per entity. */
    static final class PhysicsItem extends ItemEntity implements ItemPhysicsData.Entity {
        /**
         * Tumble angle, in degrees to judge by the landing checks below.
         */
        float tumble;
        float settle;
        /**
         * Timestamp in nanoseconds that is read and written through the accessors; the test sleeps
         * between updates so time passes.
         */
        long lastNanos;

        PhysicsItem() {
            super(new ItemStack(Items.ARROW));
        }

        @Override public float melnetra$tumble() { return tumble; }
        @Override public void melnetra$setTumble(float tumble) { this.tumble = tumble; }
        @Override public float melnetra$settle() { return settle; }
        @Override public void melnetra$setSettle(float settle) { this.settle = settle; }
        @Override public long melnetra$lastNanos() { return lastNanos; }
        @Override public void melnetra$setLastNanos(long nanos) { this.lastNanos = nanos; }
    }

    /** An item render state as ItemEntityRenderStateMixin weaves it. */
    static final class PhysicsState extends ItemEntityRenderState implements ItemPhysicsData.State {
        /**
         * Set in a single call to melnetra$setPhysics; physics says whether the other three values
         * apply.
         */
        boolean physics;
        float lift;
        float yaw;
        float pitch;

        /**
         * The bounding box is 0.5 wide and 0.5 high, with the given depth centred on z = 0, so a
         * thin depth marks a flat sprite and 0.5 a block-like model.
         */
        PhysicsState(double depth) {
            item.empty = false;
            item.modelBoundingBox = new AABB(-0.25, 0, -depth / 2, 0.25, 0.5, depth / 2);
            count = 1;
        }

        @Override
        public void melnetra$setPhysics(boolean physics, float lift, float yaw, float pitch) {
            this.physics = physics;
            this.lift = lift;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        @Override public boolean melnetra$physics() { return physics; }
        @Override public float melnetra$lift() { return lift; }
        @Override public float melnetra$yaw() { return yaw; }
        @Override public float melnetra$pitch() { return pitch; }
    }

    /** ItemEntityRendererMixin: after the render state is extracted; submit then poses the item with it. */
    @Test
    void itemPhysicsTumblesFlyingItemsAndLaysLandedOnesDown() throws Exception {
        PhysicsItem item = new PhysicsItem();
        PhysicsState sprite = new PhysicsState(1 / 16.0);
        ItemPhysics.update(item, sprite);
        // With the module off, update leaves physics unset.
        assertFalse(sprite.physics);

        module(ItemPhysics.class).setEnabledSilently(true);
        item.onGround = true;
        ItemPhysics.update(item, sprite);
        assertTrue(sprite.physics);
        // A grounded item lies flat with pitch -π/2.
        assertEquals(-Math.PI / 2, sprite.pitch, 1e-5);
        // Lying flat, the lowest point (half the depth) sits 1/16 above the ground.
        assertEquals(1 / 32.0 + 1 / 16.0, sprite.lift, 1e-5);
        // On the ground the yaw is taken from the entity's bob offset.
        assertEquals(item.bobOffs, sprite.yaw);

        item.onGround = false;
        // Falling at 0.5 per tick, the item starts to tumble and its pitch leaves the flat -π/2.
        item.deltaMovement = new Vec3(0, -0.5, 0);
        // The 20 ms sleeps let time pass since the stored lastNanos before each update.
        Thread.sleep(20);
        ItemPhysics.update(item, sprite);
        assertTrue(item.tumble > 0 && sprite.pitch > -Math.PI / 2, "tumbles: " + item.tumble);

        item.inWater = true;
        // In water, with Drift in Water off, the tumble angle must not change.
        setting(module(ItemPhysics.class), "Drift in Water").set(false);
        float tumble = item.tumble;
        Thread.sleep(20);
        ItemPhysics.update(item, sprite);
        assertEquals(tumble, item.tumble);

        // Landed at 100 degrees: a flat sprite eases towards 180, a 3D model towards 90.
        item.onGround = true;
        // A second entity with a thick 0.5 model shows the other resting angle.
        PhysicsItem block = new PhysicsItem();
        block.onGround = true;
        block.tumble = item.tumble = 100;
        PhysicsState model = new PhysicsState(0.5);
        // The first pair of updates sets the grounded state and timestamps; after the sleep the
        // second pair moves each tumble towards its resting angle.
        ItemPhysics.update(item, sprite);
        ItemPhysics.update(block, model);
        Thread.sleep(20);
        ItemPhysics.update(item, sprite);
        ItemPhysics.update(block, model);
        // From 100 degrees, the flat sprite rises towards 180 and the model falls towards 90.
        assertTrue(item.tumble > 100 && block.tumble < 100, item.tumble + " / " + block.tumble);
    }
}
