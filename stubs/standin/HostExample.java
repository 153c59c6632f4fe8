// Stand-in host example (stubs/standin): starts the client with the mod in a run folder, plays it from stdin.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import de.melnetra.MelneTra;
import de.melnetra.account.AccountStore;
import de.melnetra.backend.Models;
import de.melnetra.gui.vanilla.PartnerServerEntry;
import de.melnetra.gui.vanilla.ServerSections;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.Scoreboard;

import standin.auth.SignInServer;
import standin.backend.BackendServer;
import standin.discord.DiscordServer;
import standin.spotify.Playerctl;

/**
 * Usage: HostExample [run folder, default run]. Reads one command a line; "help" lists them. Stand-in
 * services a run needs are started in main and pointed at with system properties before Host.start.
 */
public final class HostExample {

    /**
     * A command's body gets the words after the command name as args and writes any answer to out.
     * Main's loop catches any exception it throws and prints it with the usage, so bodies index
     * args without checking their count.
     */
    @FunctionalInterface
    interface Command {
        void run(Host host, String[] args, PrintStream out) throws Exception;
    }

    /**
     * usage is the command name with its usage text appended, as help lists it and as main's error
     * line repeats it.
     */
    record Entry(String usage, Command command) {
    }

    /** The backend stand-in started in main (null when melnetra.backend points at another). */
    static BackendServer backend;

    /** The Discord stand-in started in main (null when melnetra.discordIpcDir points at another). */
    static DiscordServer discord;

    /** The sign-in stand-in started in main (null when melnetra.auth points at another); its accounts by name. */
    static SignInServer signIn;
    /**
     * Kept in insertion order and filled only by msAccount, so each name maps to one Account
     * object that signin, approve and launcher all share.
     */
    static final Map<String, SignInServer.Account> MS_ACCOUNTS = new LinkedHashMap<>();

    /** The Microsoft account of this name, made on first use with a UUID of the name. */
    static SignInServer.Account msAccount(String name, boolean ownsGame) {
        // computeIfAbsent builds the account only on the first use of a name, so ownsGame counts
        // only then: a later call with another flag gets the earlier account unchanged. The UUID
        // is a name-based UUID of "Microsoft:" plus the name, so it is the same in every run.
        return MS_ACCOUNTS.computeIfAbsent(name, n -> SignInServer.account(n,
                UUID.nameUUIDFromBytes(("Microsoft:" + n).getBytes(StandardCharsets.UTF_8)).toString(), ownsGame));
    }

    /** Commands by name, in the order help lists them. */
    static final Map<String, Entry> COMMANDS = new LinkedHashMap<>();

    /**
     * Registers under name and replaces any earlier entry of that name. An empty usage leaves just
     * the name: "help" with "" gives usage "help", while "tick" with "[n]" gives "tick [n]".
     */
    static void command(String name, String usage, Command command) {
        COMMANDS.put(name, new Entry(name + (usage.isEmpty() ? "" : " " + usage), command));
    }

    static {
        // Prints the usages in registration order, because COMMANDS is a LinkedHashMap.
        command("help", "", (host, a, out) -> COMMANDS.values().forEach(e -> out.println("  " + e.usage())));
        command("tick", "[n]", (host, a, out) -> {
            // Without an argument this runs one tick. A count of zero or less runs none, and a
            // non-number throws NumberFormatException, which main reports.
            for (int i = a.length > 0 ? Integer.parseInt(a[0]) : 1; i > 0; i--) host.tick();
        });
        // Press and release run back to back here; the separate press and release commands below
        // split these two steps so a key can stay held across other commands.
        command("key", "<hid>   press and release, e.g. 229 right Shift, 41 Esc", (host, a, out) -> {
            host.key(Integer.parseInt(a[0]));
            host.release(Integer.parseInt(a[0]));
        });
        command("press", "<hid>", (host, a, out) -> host.key(Integer.parseInt(a[0])));
        command("release", "<hid>", (host, a, out) -> host.release(Integer.parseInt(a[0])));
        // The button defaults to 1 (left) when only x and y are given.
        command("click", "<x> <y> [button]   1 left, 3 right", (host, a, out) -> host.click(
                Double.parseDouble(a[0]), Double.parseDouble(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1));
        // The move comes between press and release, so the open screen sees a drag from x y to the
        // target point. The button defaults to 1.
        command("drag", "<x> <y> <to x> <to y> [button]   press at x y, move, release", (host, a, out) -> {
            int button = a.length > 4 ? Integer.parseInt(a[4]) : 1;
            host.mouseDown(Double.parseDouble(a[0]), Double.parseDouble(a[1]), button);
            host.moveMouse(Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            host.mouseUp(button);
        });
        command("scroll", "<x> <y> <amount>", (host, a, out) ->
                host.scroll(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2])));
        // Words are rejoined with single spaces because main split the line on runs of whitespace,
        // so repeated or leading spaces in the text are lost.
        command("type", "<text>", (host, a, out) -> host.type(String.join(" ", a)));
        // Prints filtered when Host.chat returns false, meaning the chat filter kept the line out
        // of the chat.
        command("chat", "<text>", (host, a, out) ->
                out.println(host.chat(String.join(" ", a)) ? "shown" : "filtered"));
        command("join", "<x> <y> <z>", (host, a, out) -> {
            host.join(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            // Host.join leaves the open screen in place, so it is closed here. With no screen
            // open, Host also posts key and mouse input to the mod's event bus.
            host.mc.gui.setScreen(null); // the world is in: the title screen is gone
        });
        command("leave", "", (host, a, out) -> {
            // Host.leave only clears player, level and connection. The title screen is then opened
            // as at start, which gives the custom menu when that setting is on.
            host.leave();
            host.openTitleScreen();
        });
        command("move", "<x> <y> <z>", (host, a, out) ->
                host.move(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2])));
        // The target goes at the player's z plus 2 and is added to the level's entities before the
        // attack event fires. It is only ahead of the player when the player faces positive z.
        // Without a joined world, mc.player is null and main reports the error.
        command("attack", "   a new target two blocks ahead", (host, a, out) -> {
            LivingEntity target = new LivingEntity();
            target.name = "Target";
            target.x = host.mc.player.x;
            target.y = host.mc.player.y;
            target.z = host.mc.player.z + 2;
            host.mc.level.entities.add(target);
            host.attack(target);
        });
        command("break", "<x> <y> <z>", (host, a, out) ->
                host.breakBlock(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])));
        command("item", "<slot> <item> [count] [damage]   slot mainhand, offhand, head, chest, legs, feet or 0-40;"
                + " item e.g. diamond_sword, arrow", (host, a, out) -> {
            // The item name is upper-cased and looked up by reflection as a public static field of
            // Items, so diamond_sword becomes Items.DIAMOND_SWORD. An unknown name throws
            // NoSuchFieldException.
            Item item = (Item) Items.class.getField(a[1].toUpperCase(Locale.ROOT)).get(null);
            ItemStack stack = new ItemStack(item, a.length > 2 ? Integer.parseInt(a[2]) : 1);
            // The count defaults to 1 and the damage to 0 when they are left out.
            stack.damage = a.length > 3 ? Integer.parseInt(a[3]) : 0;
            // An all-digit slot writes straight into that inventory index and leaves the equipment
            // map alone. Any other slot goes through Host.equip, which sets both the equipment
            // entry and the matching index, so head also lands in 39.
            if (a[0].matches("\\d+")) host.mc.player.getInventory().items[Integer.parseInt(a[0])] = stack;
            else host.equip(EquipmentSlot.valueOf(a[0].toUpperCase(Locale.ROOT)), stack);
        });
        command("effect", "<id> <seconds|inf> [level]   e.g. effect night_vision inf", (host, a, out) -> {
            // The display name is built from the id by upper-casing the first letter of each
            // underscore-separated word, so night_vision gives "Night Vision".
            String name = Arrays.stream(a[0].split("_"))
                    .map(w -> w.substring(0, 1).toUpperCase(Locale.ROOT) + w.substring(1)).collect(Collectors.joining(" "));
            Holder<MobEffect> effect = new Holder<>(ResourceKey.create(Identifier.withDefaultNamespace(a[0])),
                    new MobEffect(Component.literal(name)));
            // Seconds become ticks at 20 per second, so 30 gives 600. inf uses MobEffectInstance's
            // infinite-duration constant instead.
            int ticks = a[1].equals("inf") ? MobEffectInstance.INFINITE_DURATION : Integer.parseInt(a[1]) * 20;
            // The level argument counts from one and is stored as an amplifier one lower, so level
            // 2 gives amplifier 1. Without it the amplifier is 0.
            host.mc.player.activeEffects.add(new MobEffectInstance(effect, ticks, a.length > 2 ? Integer.parseInt(a[2]) - 1 : 0));
        });
        command("hurt", "<amount>   the player takes damage", (host, a, out) -> host.hurt(Float.parseFloat(a[0])));
        command("look", "<yaw>   0 south, 90 west", (host, a, out) -> host.mc.player.yRot = Float.parseFloat(a[0]));
        // Writes the latency into the local player's own PlayerInfo, which Host.join put into the
        // connection's map, so a world must be joined first.
        command("ping", "<ms>   the own tab-list latency", (host, a, out) ->
                host.mc.connection.getPlayerInfo(host.mc.player.getUUID()).latency = Integer.parseInt(a[0]));
        command("fps", "<n>", (host, a, out) -> host.mc.fps = Integer.parseInt(a[0]));
        // The new level holds only the local player. Other players and entities added before, and
        // the old level's biome and scoreboard settings, stay with the dropped level.
        command("dimension", "<id>   overworld, the_nether, the_end: a new level with the player", (host, a, out) -> {
            ClientLevel level = new ClientLevel(ResourceKey.create(Identifier.withDefaultNamespace(a[0])));
            level.players.add(host.mc.player);
            host.mc.level = level;
        });
        command("biome", "<id>   the biome everywhere in the level, e.g. dark_forest", (host, a, out) ->
                host.mc.level.defaultBiome = new Holder<>(ResourceKey.create(Identifier.withDefaultNamespace(a[0])), new Biome()));
        // Words containing = become scores and all other words are joined into the title, in
        // whatever order they come. "sidebar My Server Kills=3" gives the title "My Server" and
        // one score, Kills 3. Each call stores a new Objective in the scores map; only the newest
        // is put in the sidebar slot.
        command("sidebar", "[title] [<name>=<score> ...]   e.g. sidebar My Server Kills=3 Coins=12; none clears it",
                (host, a, out) -> {
            Scoreboard scoreboard = host.mc.level.scoreboard;
            Objective objective = new Objective("sidebar", Component.literal(Arrays.stream(a)
                    .filter(w -> !w.contains("=")).collect(Collectors.joining(" "))));
            // Each pair splits at its first =, and the part after it is parsed as an int. Display
            // and number format are null, so the entry shows its plain name and falls back to the
            // objective's format.
            scoreboard.scores.put(objective, Arrays.stream(a).filter(w -> w.contains("=")).map(w -> new PlayerScoreEntry(
                    w.substring(0, w.indexOf('=')), Integer.parseInt(w.substring(w.indexOf('=') + 1)), null, null)).toList());
            // With no words the slot is cleared, but the empty objective built above is still left
            // in the scores map.
            if (a.length > 0) scoreboard.displayObjectives.put(DisplaySlot.SIDEBAR, objective);
            else scoreboard.displayObjectives.remove(DisplaySlot.SIDEBAR);
        });
        command("actionbar", "[text]   the action-bar message; no text clears it", (host, a, out) -> {
            host.mc.gui.hud.overlayMessageString = Component.literal(String.join(" ", a));
            // Any text gets a remaining time of 60. No text sets an empty message with time 0.
            host.mc.gui.hud.overlayMessageTime = a.length > 0 ? 60 : 0;
        });
        command("bossbar", "[name]   one more boss bar; no name clears them", (host, a, out) -> {
            // Each named call adds a bar under a fresh random UUID, so the same name twice gives
            // two bars. No name removes them all.
            if (a.length == 0) host.mc.gui.hud.bossOverlay.events.clear();
            else host.mc.gui.hud.bossOverlay.events.put(UUID.randomUUID(), new LerpingBossEvent(Component.literal(String.join(" ", a))));
        });
        command("drop", "<item> <x> <y> <z>   a dropped item on the ground, e.g. drop torch 3 64 0", (host, a, out) -> {
            // The item is looked up the same way the item command does it, as a stack of one, and
            // the drop is marked as lying on the ground.
            ItemEntity drop = new ItemEntity(new ItemStack((Item) Items.class.getField(a[0].toUpperCase(Locale.ROOT)).get(null)));
            drop.x = Double.parseDouble(a[1]);
            drop.y = Double.parseDouble(a[2]);
            drop.z = Double.parseDouble(a[3]);
            drop.onGround = true;
            host.mc.level.entities.add(drop);
        });
        command("render", "   the text one frame draws: x y text", (host, a, out) -> {
            // Each text is printed with x and y right-aligned in five columns, then two spaces and
            // the text, e.g. "   12    40  Hello".
            for (GuiGraphicsExtractor.DrawnText t : host.render()) out.printf("%5d %5d  %s%n", t.x(), t.y(), t.text());
        });
        command("player", "<name> <x> <y> <z>   another player in the level, online with the backend", (host, a, out) -> {
            host.addPlayer(a[0], Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
            backend.as(a[0], "POST", "/v1/me/heartbeat", null);
        });
        command("wear", "<name> <cosmetic> [offset=<n>] [<option>=<value> ...]   e.g. wear Alex aura_money currency=euro",
                (host, a, out) -> {
            // The slot is the cosmetic id up to its first underscore, so aura_money gives slot
            // aura.
            String slot = a[1].substring(0, a[1].indexOf('_'));
            JsonObject equip = new JsonObject();
            equip.addProperty("slot", slot);
            equip.addProperty("cosmeticId", a[1]);
            BackendServer.Reply reply = backend.as(a[0], "PUT", "/v1/me/cosmetics/equipped", equip.toString());
            // On 403 the player is given 10,000 coins and buys the cosmetic, and equipping is
            // tried once more. Any other non-200 status skips the option loop and prints the reply
            // body.
            if (reply.status() == 403) { // not owned: bought with coins given for it
                JsonObject purchase = new JsonObject();
                purchase.addProperty("cosmeticId", a[1]);
                backend.grantCoins(a[0], 10_000, "giveaway", null);
                backend.as(a[0], "POST", "/v1/me/shop/purchase", purchase.toString());
                reply = backend.as(a[0], "PUT", "/v1/me/cosmetics/equipped", equip.toString());
            }
            // Options go one request each, in the given order, and stop at the first reply that is
            // not 200. An offset is sent as a number to the offset endpoint. Any other key goes as
            // a one-field style object to the style endpoint, so currency=euro sends style
            // {"currency":"euro"}.
            for (int i = 2; i < a.length && reply.status() == 200; i++) {
                String key = a[i].substring(0, a[i].indexOf('=')), value = a[i].substring(a[i].indexOf('=') + 1);
                JsonObject body = new JsonObject();
                body.addProperty("slot", slot);
                if (key.equals("offset")) {
                    body.addProperty("offset", Integer.parseInt(value));
                } else {
                    JsonObject style = new JsonObject();
                    style.addProperty(key, value);
                    body.add("style", style);
                }
                reply = backend.as(a[0], "PUT", "/v1/me/cosmetics/" + (key.equals("offset") ? "offset" : "style"), body.toString());
            }
            out.println(reply.status() == 200 ? "worn" : reply.body());
        });
        command("takeoff", "<name> <slot>", (host, a, out) -> {
            JsonObject equip = new JsonObject();
            equip.addProperty("slot", a[1]);
            // This is the same equip call as wear but with no cosmeticId, and the reply body is
            // printed unchanged.
            out.println(backend.as(a[0], "PUT", "/v1/me/cosmetics/equipped", equip.toString()).body());
        });
        command("user", "<name> add | accept | say <text> | song [<title> - <artist>]   another player asks the client's"
                + " player to be friends, accepts its request, writes to it, shares a song (none: stops)", (host, a, out) -> {
            JsonObject body = new JsonObject();
            // me is the client's own profile id. Each action is made as the named other player,
            // directed at the client's player.
            String me = host.mc.getUser().getProfileId().toString();
            BackendServer.Reply reply = switch (a[1]) {
                case "add" -> {
                    body.addProperty("username", host.mc.getUser().getName());
                    yield backend.as(a[0], "POST", "/v1/me/friends/requests", body.toString());
                }
                // The path carries the client's id, so this accepts the request the client's
                // player sent to the named player.
                case "accept" -> backend.as(a[0], "POST", "/v1/me/friends/requests/" + me + "/accept", null);
                case "song" -> { // no title: the song stops
                    // The track splits at the first " - ", so "Song - Artist" gives title Song and
                    // artist Artist. Without the separator the whole text is the title and the
                    // artist is empty. No text sends a JSON null track.
                    String track = String.join(" ", Arrays.copyOfRange(a, 2, a.length));
                    int dash = track.indexOf(" - ");
                    JsonObject song = new JsonObject();
                    song.addProperty("title", dash < 0 ? track : track.substring(0, dash));
                    song.addProperty("artist", dash < 0 ? "" : track.substring(dash + 3));
                    body.add("track", track.isEmpty() ? JsonNull.INSTANCE : song);
                    yield backend.as(a[0], "PUT", "/v1/me/spotify", body.toString());
                }
                case "say" -> {
                    body.addProperty("content", String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
                    yield backend.as(a[0], "POST", "/v1/me/friends/" + me + "/messages", body.toString());
                }
                // Any other action throws, so main prints the error with the usage.
                default -> throw new IllegalArgumentException(a[1]);
            };
            out.println(reply.status() + " " + reply.body());
        });
        command("coins", "<name> <amount> [note]   the MelneTra team books coins (negative: takes them)", (host, a, out) ->
                backend.grantCoins(a[0], Integer.parseInt(a[1]), "admin", a.length > 2 ? String.join(" ", Arrays.copyOfRange(a, 2, a.length)) : null));
        command("gift", "<name> <cosmetic> [days]   the MelneTra team gives a cosmetic, for ever without days", (host, a, out) ->
                backend.grantCosmetic(a[0], a[1], a.length > 2 ? Integer.parseInt(a[2]) : 0));
        command("history", "<friend> <n>   n chat messages from the client's player to a friend, for paging back", (host, a, out) -> {
            // Messages are numbered 1 to n and sent oldest first, from the client's player to the
            // friend, so the numbers show where paging lands.
            for (int i = 1; i <= Integer.parseInt(a[1]); i++) backend.message(host.mc.getUser().getName(), a[0], "message " + i);
        });
        command("roles", "<name> [cms] [partner]   CMS access (for website logins) and the partner mark", (host, a, out) ->
                backend.setRoles(a[0], Arrays.asList(a).contains("cms"), Arrays.asList(a).contains("partner")));
        command("weblogin", "[ip]   prints a code the website shows for a browser login", (host, a, out) ->
                out.println(backend.createWebLoginCode(a.length > 0 ? a[0] : "127.0.0.1")));
        command("ban", "<name> <reason>", (host, a, out) -> backend.ban(a[0], String.join(" ", Arrays.copyOfRange(a, 1, a.length))));
        command("unban", "<name>", (host, a, out) -> backend.unban(a[0]));
        command("expire", "<name>   the player's logins at the backend expire: its next call gets 401", (host, a, out) ->
                backend.expireSessions(a[0]));
        command("status", "maintenance [message] | open | min <version>   the backend's service status: in maintenance,"
                + " open again, the oldest client version it asks for", (host, a, out) -> {
            // maintenance stores the remaining words as the message, or empty text when there are
            // none. open sets it back to null, and min sets the oldest accepted version. Any other
            // word throws.
            switch (a[0]) {
                case "maintenance" -> backend.maintenance = String.join(" ", Arrays.copyOfRange(a, 1, a.length));
                case "open" -> backend.maintenance = null;
                case "min" -> backend.minVersion = a[1];
                default -> throw new IllegalArgumentException(a[0]);
            }
        });
        command("clock", "<instant>   the backend's date and time, e.g. 2026-12-06T12:00:00Z", (host, a, out) ->
                backend.setClock(Instant.parse(a[0])));
        command("backend", "down | up   the backend stops answering, or listens again", (host, a, out) -> {
            // Any word other than down starts the backend again.
            if (a[0].equals("down")) backend.stop();
            else backend.start();
        });
        command("cosmetics", "   one frame: per player, what each layer drew", (host, a, out) -> {
            // Renders one frame and lists Host.drawn. Geometry shows its vertex count, a model
            // shows its class, a model part shows its render type, and name tags and song lines
            // show as quoted text.
            host.render();
            for (Host.Drawn d : host.drawn) {
                String what = switch (d.what()) {
                    case SubmitNodeCollector.CustomGeometry g -> g.vertices().size() + " vertices  " + type(g.renderType());
                    case SubmitNodeCollector.ModelSubmit m -> "model " + m.model().getClass().getSimpleName() + "  " + type(m.renderType());
                    case SubmitNodeCollector.ModelPartSubmit m -> "model part  " + type(m.renderType());
                    // Characters from U+E000 to U+F8FF, the Private Use Area, are printed as code
                    // points such as <U+E123>, since they have no standard glyph to show in a
                    // terminal.
                    case Component c -> "\"" + c.getString().codePoints().mapToObj(ch -> ch >= 0xE000 && ch <= 0xF8FF
                            ? String.format("<U+%04X>", ch) : Character.toString(ch)).reduce("", String::concat) + "\"";
                    default -> String.valueOf(d.what());
                };
                // Pads the player name to 10 columns and the submitter to 16, and marks entries
                // from a screen's entity preview with (preview).
                out.printf("%-10s %-16s %s%s%n", d.player(), d.by(), d.gui() ? "(preview) " : "", what);
            }
        });
        command("spotify", "<Playing|Paused|Stopped> <title> - <artist>, or spotify none   what playerctl reports",
                (host, a, out) -> {
            // Title and artist split at the first " - " as in user song. The state word goes to
            // Playerctl unchanged, and none clears it.
            String track = String.join(" ", Arrays.copyOfRange(a, 1, a.length));
            int dash = track.indexOf(" - ");
            if (a[0].equals("none")) Playerctl.clear();
            else Playerctl.set(a[0], dash < 0 ? track : track.substring(0, dash), dash < 0 ? "" : track.substring(dash + 3));
        });
        command("discord", "[quit | start]   the connections to Discord and the activity it shows; Discord quits, starts again",
                (host, a, out) -> {
            if (a.length > 0) {
                if (a[0].equals("quit")) discord.close();
                else discord = new DiscordServer(discord.socket.getParent());
                return;
            }
            // Without an argument, this prints the count of open connections and the args.activity
            // field of the last frame with opcode 1, or null when no such frame came.
            JsonElement activity = null;
            for (DiscordServer.Frame f : discord.frames) {
                if (f.opcode() == 1) activity = f.json().getAsJsonObject("args").get("activity");
            }
            out.println(discord.open.get() + " connection(s), activity: " + activity);
        });
        command("title", "   the title screen, as at start", (host, a, out) -> host.openTitleScreen());
        command("server", "<address> | singleplayer | none   the world joined is on a server, the integrated server, or unknown",
                (host, a, out) -> {
            // singleplayer sets an integrated server and no server data, and none clears both. Any
            // other word is taken as a server address, used as both name and address.
            host.mc.singleplayerServer = a[0].equals("singleplayer") ? new IntegratedServer() : null;
            host.mc.currentServer = a[0].equals("singleplayer") || a[0].equals("none") ? null
                    : new ServerData(a[0], a[0], ServerData.Type.OTHER);
        });
        command("partners", "[n]   the partner rows atop the open multiplayer list; n clicks the n-th row's icon", (host, a, out) -> {
            // built as ServerSelectionListMixin builds them (mixins are not applied here)
            List<ServerSelectionList.Entry> rows = ServerSections.createEntries((JoinMultiplayerScreen) host.screen(),
                    ServerSections.currentPartners());
            // With no rows the partner hint is printed instead. Rows are listed numbered from 1.
            if (rows.isEmpty()) out.println(ServerSections.partnerHint());
            for (int i = 0; i < rows.size(); i++) {
                Models.Partner p = ((PartnerServerEntry) rows.get(i)).partner();
                out.println((i + 1) + "  " + p.name() + "  " + p.serverAddress() + (p.featured() ? "  featured" : ""));
            }
            if (a.length > 0) {
                // n counts from one, so n = 1 picks rows.get(0). The click lands 4 pixels in from
                // the row's content corner.
                PartnerServerEntry row = (PartnerServerEntry) rows.get(Integer.parseInt(a[0]) - 1);
                row.mouseClicked(new MouseButtonEvent(row.getContentX() + 4, row.getContentY() + 4, 1), false);
            }
        });
        command("signin", "<name> [nogame]   a Microsoft account, stored as the launcher stores an earlier sign-in",
                (host, a, out) -> {
            // The account owns the game unless the second word is nogame. Because msAccount keeps
            // the first account made for a name, the flag counts only on that name's first use.
            SignInServer.Account account = msAccount(a[0], a.length < 2 || !a[1].equals("nogame"));
            AccountStore.upsert(new AccountStore.Account(account.uuid(), account.name(), account.xuid()));
            AccountStore.storeToken(account.uuid(), signIn.refreshToken(account));
        });
        command("approve", "<code> <name>   the device code is confirmed in the browser as that account", (host, a, out) ->
                signIn.approve(a[0], msAccount(a[1], true)));
        command("launcher", "<name> | error <message> | wait <s> | off   what the launcher stand-in does on add",
                (host, a, out) -> {
            // off only clears the melnetra.launcher property and leaves the script and its state
            // file in place.
            if (a[0].equals("off")) {
                System.clearProperty("melnetra.launcher");
                return;
            }
            Path script = Path.of(host.mc.gameDirectory.getPath(), "launcher", "launcher.sh").toAbsolutePath();
            // The script is copied from stubs/standin/auth, relative to the working directory,
            // only when it is absent, so an edited copy in the game folder is kept. It is then
            // marked executable.
            if (!Files.exists(script)) {
                Files.createDirectories(script.getParent());
                Files.copy(Path.of("stubs/standin/auth/launcher.sh"), script);
                script.toFile().setExecutable(true);
            }
            String state;
            if (a[0].equals("error") || a[0].equals("wait")) {
                state = a[0].toUpperCase(Locale.ROOT) + "='" + String.join(" ", Arrays.copyOfRange(a, 1, a.length)) + "'\n";
            } else {
                SignInServer.Account account = msAccount(a[0], true);
                state = "UUID=" + account.uuid() + "\nNAME='" + account.name() + "'\nTOKEN=" + signIn.refreshToken(account)
                        + "\nCONFIG_DIR='" + FabricLoader.getInstance().getConfigDir().toAbsolutePath() + "'\n";
            }
            // The state file is the script's path with .state appended, and it is rewritten on
            // every call.
            Files.writeString(Path.of(script + ".state"), state);
            System.setProperty("melnetra.launcher", script.toString());
        });
        command("screen", "", (host, a, out) ->
                out.println(host.screen() == null ? "none" : host.screen().getClass().getName()));
        command("stop", "", (host, a, out) -> host.stop());
    }

    /**
     * Gives a render type as its name and texture, separated by a space, for the cosmetics
     * listing.
     */
    private static String type(RenderType type) {
        return type.name() + " " + type.texture();
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("melnetra.discordIpcDir") == null) {
            // The run folder is the first argument, or run when there is none.
            Path ipc = Files.createDirectories(Path.of(args.length > 0 ? args[0] : "run", "discord").toAbsolutePath());
            Files.deleteIfExists(ipc.resolve("discord-ipc-0")); // left by an earlier run
            discord = new DiscordServer(ipc);
            System.setProperty("melnetra.discordIpcDir", ipc.toString());
            // An app id property that is already set is kept; only an unset one gets the default.
            System.setProperty("melnetra.discordAppId", System.getProperty("melnetra.discordAppId", "1234567890"));
        }
        if (System.getProperty("melnetra.backend") == null) {
            // its download listing: the jar files in <run>/downloads (e.g. an empty melnetra-9.9.9.jar)
            backend = new BackendServer(Path.of(args.length > 0 ? args[0] : "run", "downloads")).start();
            System.setProperty("melnetra.backend", backend.url());
            // The download property follows the backend URL only when it is unset, so the two can
            // be pointed at different places.
            if (System.getProperty("melnetra.download") == null) System.setProperty("melnetra.download", backend.url());
        }
        if (System.getProperty("melnetra.auth") == null) {
            signIn = new SignInServer();
            System.setProperty("melnetra.auth", signIn.base());
        }
        Host host = Host.start(Path.of(args.length > 0 ? args[0] : "run"));
        // a run with the sign-in stand-in signs in online
        if (signIn != null) host.mc.offlineDeveloperMode = false;
        // the game opens its title screen at start, with no world joined
        host.openTitleScreen();
        PrintStream out = System.out;
        out.println(MelneTra.NAME + " " + MelneTra.VERSION + " ready; commands: help");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Reading stops when input ends or when mc.running turns false.
        while (host.mc.running && (line = in.readLine()) != null) {
            String[] words = line.strip().split("\\s+");
            // Splitting a blank line after strip gives one empty word, so blank lines are skipped.
            if (words[0].isEmpty()) continue;
            Entry entry = COMMANDS.get(words[0]);
            if (entry == null) {
                out.println("unknown command " + words[0] + "; commands: help");
                continue;
            }
            try {
                // The arguments are the words after the command name. Any Exception a command
                // throws, such as ArrayIndexOutOfBoundsException for a missing argument, is
                // printed with the usage, and the loop goes on.
                entry.command().run(host, Arrays.copyOfRange(words, 1, words.length), out);
            } catch (Exception e) {
                out.println("error: " + e + " (usage: " + entry.usage() + ")");
            }
        }
        // End of input stops the client like the stop command.
        if (host.mc.running) host.stop();
        // System.exit ends the JVM even while other non-daemon threads are still running.
        System.exit(0);
    }
}
