/*
 * Starts the client once in a temporary run folder and checks how the mod joins it. The mod's
 * metadata and mixin config, read from the classpath, must match the built classes. The HUD layers
 * must sit at the expected places in the registry's order. Game actions driven through the host
 * must come out as events on the mod's bus. All tests share the one started host, its client and
 * its event bus.
 */
package de.melnetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.melnetra.core.Events;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The mod starts from fabric.mod.json in the stand-in host and joins the game's events and HUD. */
class StartTest {

    /**
     * JUnit creates this folder once for the class because the field is static, and the host uses
     * it as the game's run directory.
     */
    @TempDir
    static Path runDir;

    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // Runs before any test, so every test sees a client whose entrypoint has already run.
        host = Host.start(runDir);
    }

    private static JsonObject resource(String name) throws Exception {
        // getResourceAsStream gives null for a missing resource, so a wrong name ends in a
        // NullPointerException from the reader rather than in an assertion.
        try (Reader in = new InputStreamReader(StartTest.class.getClassLoader().getResourceAsStream(name))) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    @Test
    void startsTheEntrypointWithTheBuildVersion() throws Exception {
        JsonObject mod = resource("fabric.mod.json");
        assertEquals(MelneTra.MOD_ID, mod.get("id").getAsString());
        // The list must hold exactly the mod class: a second client entrypoint or a different
        // class name fails.
        assertEquals(List.of(MelneTra.class.getName()), FabricLoader.getInstance().getClientEntrypoints());
        assertInstanceOf(MelneTra.class, MelneTra.getOrNull());
        // the version in fabric.mod.json (the build's, filled in by Maven), not the "dev" fallback
        assertEquals(mod.get("version").getAsString(), MelneTra.VERSION);
        assertNotEquals("dev", MelneTra.VERSION);
    }

    @Test
    void mixinConfigListsEveryClassOfTheMixinPackage() throws Exception {
        // The first entry of the "mixins" array names the mixin config resource, which is then
        // parsed as JSON too.
        JsonObject config = resource(resource("fabric.mod.json").getAsJsonArray("mixins").get(0).getAsString());
        assertEquals("de.melnetra.mixin", config.get("package").getAsString());
        Set<String> listed = new TreeSet<>();
        config.getAsJsonArray("client").forEach(e -> listed.add(e.getAsString()));
        // Path.of on the resource URI only works when the classes sit in a directory, so the test
        // needs the compiled classes unpacked rather than inside a jar.
        Path dir = Path.of(MelneTra.class.getResource("mixin").toURI());
        Set<String> classes = new TreeSet<>();
        try (Stream<Path> files = Files.list(dir)) {
            // Names with "$" are nested or anonymous classes, which the config does not list, and
            // "Foo.class" becomes "Foo".
            files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".class") && !n.contains("$"))
                    .forEach(n -> classes.add(n.substring(0, n.length() - ".class".length())));
        }
        // Both sets are sorted, so order in the config does not matter, but a class missing from
        // either side fails.
        assertEquals(classes, listed);
    }

    @Test
    void registersItsHudLayersAroundTheVanillaOnes() {
        List<String> ids = new ArrayList<>();
        // Keys are collected in the order the registry yields them, which the assertions below
        // read as drawing order.
        HudElementRegistry.elements().forEach(e -> ids.add(e.getKey().toString()));
        // the HUD right below the chat, notifications on top of everything, the replaced vanilla
        // layers still there
        assertEquals(ids.indexOf("minecraft:chat") - 1, ids.indexOf("melnetra:hud"));
        assertEquals(ids.size() - 1, ids.indexOf("melnetra:notifications"));
        assertTrue(ids.containsAll(List.of("minecraft:crosshair", "minecraft:boss_bar", "minecraft:overlay_message")));
    }

    @Test
    void postsTheGameEventsOnItsBus() {
        List<Object> posted = new ArrayList<>();
        MelneTra client = MelneTra.get();
        client.events().subscribe(Events.WorldJoin.class, posted::add);
        client.events().subscribe(Events.AttackEntity.class, posted::add);
        client.events().subscribe(Events.BlockBreak.class, posted::add);
        client.events().subscribe(Events.ClientTick.class, posted::add);

        host.join(0, 64, 0);
        // JOIN is handed to the client thread, so it arrives with the next tick's tasks
        assertTrue(posted.isEmpty());
        host.tick();
        // The tick posts its ClientTick first and only then runs the queued join, hence this
        // order.
        assertEquals(List.of(Events.ClientTick.class, Events.WorldJoin.class),
                posted.stream().map(Object::getClass).toList());

        posted.clear();
        LivingEntity target = new LivingEntity();
        // Attack and block break are posted at once, without a tick, and are compared by equals on
        // freshly built events.
        host.attack(target);
        host.breakBlock(1, 63, 0);
        assertEquals(new Events.AttackEntity(target), posted.get(0));
        assertEquals(new Events.BlockBreak(new net.minecraft.core.BlockPos(1, 63, 0)), posted.get(1));
    }
}
