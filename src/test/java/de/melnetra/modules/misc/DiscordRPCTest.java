/*
 * Checks the presence activity the DiscordRPC module sends over a local IPC socket, by reading the
 * frames a socket server in the IPC directory collects and ticking the client until the latest
 * SET_ACTIVITY frame matches. The static setup points the module at a temporary IPC directory and
 * an application id through system properties before the host starts, so all tests share one
 * client. Each test starts from a disabled module with no world or server. Two tests open the
 * socket server before enabling the module; the last enables it first and opens the socket
 * afterwards.
 */
package de.melnetra.modules.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.melnetra.Frames;
import de.melnetra.MelneTra;
import de.melnetra.update.UpdateChecker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.discord.DiscordServer;

/** Discord RPC talks to Discord's local IPC socket (the stand-in DiscordServer) from its module ticks. */
class DiscordRPCTest {

    /**
     * Static so that the single directory also holds the IPC directory and the host's run files
     * for the whole class.
     */
    @TempDir
    static Path runDir;

    private static Host host;
    private static Path ipcDir;
    /**
     * Client start time in whole seconds, the lower bound for the menu's start timestamp.
     */
    private static long startedAt;

    @BeforeAll
    static void start() throws Exception {
        // Set before Host.start so the client sees the IPC directory and application id from its
        // first tick.
        ipcDir = Files.createDirectories(runDir.resolve("ipc"));
        System.setProperty("melnetra.discordIpcDir", ipcDir.toString());
        System.setProperty("melnetra.discordAppId", "1234567890");
        // Taken just before the host starts, so any start timestamp the client records must be at
        // or after it.
        startedAt = System.currentTimeMillis() / 1000;
        host = Host.start(runDir);
    }

    @BeforeEach
    void disable() {
        // Silently, so that resetting between tests does not trigger the module's usual enable or
        // disable path.
        rpc().setEnabledSilently(false);
        // Leaves any world and drops both server references, so the next activity is built from
        // the main menu.
        host.leave();
        host.mc.singleplayerServer = null;
        host.mc.currentServer = null;
    }

    private static DiscordRPC rpc() {
        return MelneTra.get().modules().get(DiscordRPC.class);
    }

    /** Ticks the client until the condition holds (at most 20 s). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        Frames.until(host, 20_000, 10, condition);
    }

    /** The activity of the last SET_ACTIVITY frame Discord got (JSON null once cleared), or null if none came. */
    private static JsonElement lastActivity(DiscordServer discord) {
        // Walks every frame in order and keeps the last match, so a later clearing frame overrides
        // earlier activities.
        JsonElement last = null;
        for (DiscordServer.Frame f : discord.frames) {
            // Only opcode 1 frames carrying the SET_ACTIVITY command count; the handshake and
            // other commands are skipped.
            if (f.opcode() == 1 && f.json().get("cmd").getAsString().equals("SET_ACTIVITY")) {
                last = f.json().getAsJsonObject("args").get("activity");
            }
        }
        return last;
    }

    /** Ticks until the activity Discord shows has these details, and returns it. */
    private static JsonObject awaitDetails(DiscordServer discord, String details) throws InterruptedException {
        // The instanceof check rejects both a missing activity and a JSON null, so only a real
        // activity with these details ends the wait.
        await(() -> lastActivity(discord) instanceof JsonObject a && a.get("details").getAsString().equals(details));
        return lastActivity(discord).getAsJsonObject();
    }

    @Test
    void showsTheMenuSingleplayerAndServerWithNameAndStartTime() throws Exception {
        try (DiscordServer discord = new DiscordServer(ipcDir)) {
            rpc().setEnabled(true);
            JsonObject menu = awaitDetails(discord, "In the main menu");
            // the menu counts from the client's start
            long start = menu.getAsJsonObject("timestamps").get("start").getAsLong();
            // The menu start must fall between the recorded client start and now, both in seconds.
            assertTrue(start >= startedAt && start <= System.currentTimeMillis() / 1000, menu.toString());
            JsonObject assets = menu.getAsJsonObject("assets");
            assertEquals("Player", assets.get("small_text").getAsString());
            assertEquals("https://mc-heads.net/avatar/" + host.mc.getUser().getProfileId() + "/64",
                    assets.get("small_image").getAsString());
            assertTrue(assets.get("large_text").getAsString().startsWith("MelneTra " + MelneTra.VERSION + " · Minecraft "));
            assertEquals(UpdateChecker.WEB_URL, menu.getAsJsonArray("buttons").get(0).getAsJsonObject().get("url").getAsString());

            // a world counts from the join
            Thread.sleep(1100);
            // The 1100 ms pause before this makes the join second later than the client start, so
            // a start timestamp of at least joined proves the world timer restarted.
            long joined = System.currentTimeMillis() / 1000;
            host.mc.singleplayerServer = new IntegratedServer();
            host.join(0, 64, 0);
            JsonObject single = awaitDetails(discord, "Playing Singleplayer");
            assertEquals("In the Overworld", single.get("state").getAsString());
            assertTrue(single.getAsJsonObject("timestamps").get("start").getAsLong() >= joined, single.toString());

            host.leave();
            host.mc.singleplayerServer = null;
            // The address is given in mixed case, and the expected details show it in lower case.
            host.mc.currentServer = new ServerData("Example", "Play.Example.net", ServerData.Type.OTHER);
            host.join(0, 64, 0);
            // Three activities were sent by now, yet only one socket connection may have been
            // opened.
            awaitDetails(discord, "Playing on play.example.net");
            // one connection, opened with the handshake for the application
            assertEquals(1, discord.open.get());
            // The first frame is the handshake, and it carries the configured application id.
            assertEquals("1234567890", discord.frames.get(0).json().get("client_id").getAsString());
        }
    }

    @Test
    void disablingClearsTheActivityAndClosesTheSocket() throws Exception {
        try (DiscordServer discord = new DiscordServer(ipcDir)) {
            rpc().setEnabled(true);
            awaitDetails(discord, "In the main menu");
            rpc().setEnabled(false);
            // Disabling must both send a null activity and close the socket, shown by the open
            // count dropping to zero.
            await(() -> lastActivity(discord) != null && lastActivity(discord).isJsonNull() && discord.open.get() == 0);
            // After that, 40 more ticks must add no frames, so a disabled module writes nothing.
            int frames = discord.frames.size();
            for (int i = 0; i < 40; i++) host.tick();
            assertEquals(frames, discord.frames.size());
        }
    }

    @Test
    void keepsRunningWithoutDiscordAndConnectsOnceItAppears() throws Exception {
        // No socket server exists in the IPC directory yet, so the first connection attempt fails.
        rpc().setEnabled(true);
        // the first connection attempt finds no socket; the module ticks on
        for (int i = 0; i < 40; i++) host.tick();
        Thread.sleep(200);
        // Checks that the failed connection did not switch the module off.
        assertTrue(rpc().isEnabled());
        try (DiscordServer discord = new DiscordServer(ipcDir)) {
            // the activity built while Discord was missing is sent once it connects
            awaitDetails(discord, "In the main menu");
        }
    }
}
