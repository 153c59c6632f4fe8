/*
 * Publishes a Discord rich-presence activity that describes what the player is currently doing in
 * the game. Enabling opens a DiscordIpc connection and disabling shuts it down. The client tick
 * listener calls update every 20 ticks, and update sends a freshly built activity only while a
 * connection exists. buildActivity reads the level, player and server to choose the details text
 * and adds the dimension as state, a start timestamp, logo and optional skin assets, and an
 * optional download button. Two start times are kept: one fixed when the module is constructed,
 * used in the menu, and one reset on every world join.
 */
package de.melnetra.modules.misc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.melnetra.MelneTra;
import de.melnetra.core.Events;
import de.melnetra.discord.DiscordIpc;
import de.melnetra.modules.Category;
import de.melnetra.settings.BooleanSetting;
import de.melnetra.update.UpdateChecker;

import net.minecraft.SharedConstants;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.Level;

/** Shows on your Discord profile that you play MelneTra. */
public class DiscordRPC extends de.melnetra.modules.Module {

    /**
     * Application ID of the Discord application of the client.
     * Can be overridden with the `melnetra.discordAppId` system property.
     */
    public static final String APPLICATION_ID = System.getProperty("melnetra.discordAppId",
            "YOUR_DISCORD_APPLICATION_ID");

    /**
     * Sent as large_image in every activity.
     */
    private static final String LOGO_ASSET = "melnetra-logo-dark";

    private final BooleanSetting showServer = add(new BooleanSetting("Show Server",
            "Shows the address of the server you play on", true));
    private final BooleanSetting showDimension = add(new BooleanSetting("Show Dimension",
            "Shows Overworld / Nether / End", true));
    private final BooleanSetting showSkin = add(new BooleanSetting("Show Skin",
            "Shows your Minecraft head next to the MelneTra logo", true));
    private final BooleanSetting showButton = add(new BooleanSetting("Download Button",
            "Adds a \"Get MelneTra\" button to your profile", true));

    private DiscordIpc ipc;
    /**
     * Epoch seconds, set once, so the menu timer counts from the moment the module was
     * constructed.
     */
    private final long clientStart = System.currentTimeMillis() / 1000;
    /**
     * Starts equal to clientStart and is replaced on every WorldJoin event, so the in-game timer
     * counts from the last world join.
     */
    private long sessionStart = clientStart;
    /**
     * Reset to 0 on enable, so the first tick after enabling sends an update at once.
     */
    private int ticks;

    public DiscordRPC() {
        super("Discord RPC", "Shows that you play MelneTra in your Discord status",
                Category.MISC, true);

        MelneTra.get().events().subscribe(Events.WorldJoin.class,
                e -> sessionStart = System.currentTimeMillis() / 1000);

        on(Events.ClientTick.class, e -> {
            // Post-increment means updates fire at tick values 0, 20, 40 and so on.
            if (ticks++ % 20 == 0) {
                update();
            }
        });
    }

    @Override
    protected void onEnable() {
        ticks = 0;
        // With a blank ID no connection is created, so update stays a no-op until the module is
        // enabled again with an ID.
        if (APPLICATION_ID.isBlank()) {
            MelneTra.LOGGER.warn("Discord RPC: no Discord application ID configured");
            return;
        }
        // An existing connection is reused instead of opening a second one.
        if (ipc == null) {
            ipc = new DiscordIpc(APPLICATION_ID);
        }
    }

    @Override
    protected void onDisable() {
        if (ipc != null) {
            ipc.shutdown();
            // Clearing the field makes update skip sending and lets the next onEnable open a new
            // connection.
            ipc = null;
        }
    }

    private void update() {
        if (ipc != null) {
            ipc.setActivity(buildActivity());
        }
    }

    /** Builds the Discord activity object for the current game state. */
    private JsonObject buildActivity() {
        String details;
        String state = null;
        long start;

        // Without a level or player the activity counts as the main menu: the time comes from
        // client start and no state is sent.
        if (mc.level == null || mc.player == null) {
            details = "In the main menu";
            start = clientStart;
        } else {
            start = sessionStart;
            ServerData server = mc.getCurrentServer();
            // Singleplayer is checked first, then Realms and LAN, before the server address; the
            // address is shown only with Show Server on, otherwise "Playing Multiplayer".
            if (mc.hasSingleplayerServer()) {
                details = mc.getSingleplayerServer() != null && mc.getSingleplayerServer().isPublished()
                        ? "Playing Singleplayer (open to LAN)" : "Playing Singleplayer";
            } else if (server != null && server.isRealm()) {
                details = "Playing on Realms";
            } else if (server != null && server.isLan()) {
                details = "Playing on LAN";
            } else if (server != null && showServer.isEnabled()) {
                details = "Playing on " + server.ip.toLowerCase();
            } else {
                details = "Playing Multiplayer";
            }
            if (showDimension.isEnabled()) {
                state = dimension();
            }
        }

        JsonObject activity = new JsonObject();
        activity.addProperty("type", 0); // "Playing"
        activity.addProperty("details", limit(details));
        if (state != null) {
            activity.addProperty("state", limit(state));
        }

        JsonObject timestamps = new JsonObject();
        // Epoch seconds, so Discord shows the time elapsed since start.
        timestamps.addProperty("start", start);
        activity.add("timestamps", timestamps);

        JsonObject assets = new JsonObject();
        assets.addProperty("large_image", LOGO_ASSET);
        assets.addProperty("large_text", "MelneTra " + MelneTra.VERSION
                + " · Minecraft " + SharedConstants.getCurrentVersion().name());
        // The small image is an avatar URL built from the profile ID, with the user name as its
        // text.
        if (showSkin.isEnabled() && mc.getUser() != null) {
            assets.addProperty("small_image",
                    "https://mc-heads.net/avatar/" + mc.getUser().getProfileId() + "/64");
            assets.addProperty("small_text", mc.getUser().getName());
        }
        activity.add("assets", assets);

        if (showButton.isEnabled()) {
            JsonArray buttons = new JsonArray();
            JsonObject button = new JsonObject();
            button.addProperty("label", "Get MelneTra");
            button.addProperty("url", UpdateChecker.WEB_URL);
            buttons.add(button);
            activity.add("buttons", buttons);
        }
        return activity;
    }

    /**
     * Returns null without a level, a fixed phrase for the three vanilla dimensions, and for any
     * other dimension its identifier path with underscores turned into spaces, e.g. "deep_caves"
     * becomes "In deep caves".
     */
    private String dimension() {
        if (mc.level == null) {
            return null;
        }
        if (mc.level.dimension() == Level.OVERWORLD) {
            return "In the Overworld";
        }
        if (mc.level.dimension() == Level.NETHER) {
            return "In the Nether";
        }
        if (mc.level.dimension() == Level.END) {
            return "In the End";
        }
        String path = mc.level.dimension().identifier().getPath().replace('_', ' ');
        return "In " + path;
    }

    /** Discord only allows up to 128 characters per text field. */
    private static String limit(String s) {
        // Longer text keeps 127 characters plus the ellipsis, exactly 128; e.g. a 200-character
        // detail becomes its first 127 characters and "…".
        return s.length() <= 128 ? s : s.substring(0, 127) + "…";
    }
}
