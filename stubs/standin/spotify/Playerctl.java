// Stand-in helper (stubs/standin): sets what the playerctl stand-in script beside it reports.
package standin.spotify;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The player state the playerctl on PATH reads: the file $PLAYERCTL_STATE, else that script's path + ".state". */
public final class Playerctl {

    private Playerctl() {}

    public static Path stateFile() {
        String env = System.getenv("PLAYERCTL_STATE");
        if (env != null && !env.isEmpty()) return Path.of(env);
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            Path script = Path.of(dir, "playerctl");
            if (Files.isExecutable(script)) return Path.of(script + ".state");
        }
        throw new IllegalStateException("no playerctl on PATH (put stubs/standin/spotify first on it)");
    }

    /** Spotify plays (status Playing), is paused (Paused) or stopped (Stopped) on this track. */
    public static void set(String status, String title, String artist) throws IOException {
        Files.writeString(stateFile(), status + "\n" + title + "\n" + artist + "\n");
    }

    /** No player running. */
    public static void clear() throws IOException {
        Files.deleteIfExists(stateFile());
    }
}
