// Stand-in host example (stubs/standin): starts the client with the mod in a run folder, plays it from stdin.
package standin;

import de.melnetra.MelneTra;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

/**
 * Usage: HostExample [run folder, default run]. Reads one command a line; "help" lists them. Stand-in
 * services a run needs are started in main and pointed at with system properties before Host.start.
 */
public final class HostExample {

    @FunctionalInterface
    interface Command {
        void run(Host host, String[] args, PrintStream out) throws Exception;
    }

    record Entry(String usage, Command command) {
    }

    /** Commands by name, in the order help lists them. */
    static final Map<String, Entry> COMMANDS = new LinkedHashMap<>();

    static void command(String name, String usage, Command command) {
        COMMANDS.put(name, new Entry(name + (usage.isEmpty() ? "" : " " + usage), command));
    }

    static {
        command("help", "", (host, a, out) -> COMMANDS.values().forEach(e -> out.println("  " + e.usage())));
        command("tick", "[n]", (host, a, out) -> {
            for (int i = a.length > 0 ? Integer.parseInt(a[0]) : 1; i > 0; i--) host.tick();
        });
        command("key", "<hid>   press and release, e.g. 229 right Shift, 41 Esc", (host, a, out) -> {
            host.key(Integer.parseInt(a[0]));
            host.release(Integer.parseInt(a[0]));
        });
        command("press", "<hid>", (host, a, out) -> host.key(Integer.parseInt(a[0])));
        command("release", "<hid>", (host, a, out) -> host.release(Integer.parseInt(a[0])));
        command("click", "<x> <y> [button]   1 left, 3 right", (host, a, out) -> host.click(
                Double.parseDouble(a[0]), Double.parseDouble(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1));
        command("scroll", "<x> <y> <amount>", (host, a, out) ->
                host.scroll(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2])));
        command("type", "<text>", (host, a, out) -> host.type(String.join(" ", a)));
        command("chat", "<text>", (host, a, out) ->
                out.println(host.chat(String.join(" ", a)) ? "shown" : "filtered"));
        command("join", "<x> <y> <z>", (host, a, out) ->
                host.join(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2])));
        command("leave", "", (host, a, out) -> host.leave());
        command("move", "<x> <y> <z>", (host, a, out) ->
                host.move(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2])));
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
        command("render", "   the text one frame draws: x y text", (host, a, out) -> {
            for (GuiGraphicsExtractor.DrawnText t : host.render()) out.printf("%5d %5d  %s%n", t.x(), t.y(), t.text());
        });
        command("screen", "", (host, a, out) ->
                out.println(host.screen() == null ? "none" : host.screen().getClass().getName()));
        command("stop", "", (host, a, out) -> host.stop());
    }

    public static void main(String[] args) throws Exception {
        Host host = Host.start(Path.of(args.length > 0 ? args[0] : "run"));
        PrintStream out = System.out;
        out.println(MelneTra.NAME + " " + MelneTra.VERSION + " ready; commands: help");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (host.mc.running && (line = in.readLine()) != null) {
            String[] words = line.strip().split("\\s+");
            if (words[0].isEmpty()) continue;
            Entry entry = COMMANDS.get(words[0]);
            if (entry == null) {
                out.println("unknown command " + words[0] + "; commands: help");
                continue;
            }
            try {
                entry.command().run(host, Arrays.copyOfRange(words, 1, words.length), out);
            } catch (Exception e) {
                out.println("error: " + e + " (usage: " + entry.usage() + ")");
            }
        }
        // End of input stops the client like the stop command.
        if (host.mc.running) host.stop();
        System.exit(0);
    }
}
