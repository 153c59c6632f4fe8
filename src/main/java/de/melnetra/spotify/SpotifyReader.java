package de.melnetra.spotify;

import de.melnetra.MelneTra;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Reads the currently playing track from the desktop Spotify client on the local machine:
 * Windows via {@code EnumWindows} (a Spotify window titled "Artist - Song"), macOS and Linux via
 * {@code osascript} / {@code playerctl}. Without these tools the result is simply empty.
 */
public final class SpotifyReader {

    /**
     * Lower-cased once with Locale.ROOT so the "win" and "mac" checks do not depend on the user's
     * locale; an unset property becomes "" and falls through to the Linux path.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    /**
     * One daemon thread runs every lookup in order, so overlapping reads never start parallel
     * processes, and a pending lookup cannot keep the JVM alive on exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MelneTra-Spotify");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Only written on the executor thread, so the warning is logged at most once per session even
     * if every poll fails.
     */
    private static boolean failureLogged;

    private SpotifyReader() {}

    public record Track(String title, String artist) {}

    /** Reads the current track, or {@code null} when Spotify is closed or nothing is playing. */
    public static CompletableFuture<Track> read() {
        // Any failure, including a missing JNA library on Windows, is caught here and turned into
        // a null result rather than a failed future.
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (OS.contains("win")) {
                    return readWindows();
                }
                if (OS.contains("mac")) {
                    return readMac();
                }
                return readLinux();
            } catch (Throwable throwable) {
                if (!failureLogged) {
                    failureLogged = true;
                    MelneTra.LOGGER.warn("Could not read the Spotify status: {}", throwable.toString());
                }
                return null;
            }
        }, EXECUTOR);
    }

    private static Track readWindows() {
        // Spotify runs several processes, so every PID whose command ends in spotify.exe is
        // collected and any of their windows may hold the title.
        Set<Long> spotifyPids = ProcessHandle.allProcesses()
                .filter(process -> process.info().command()
                        .map(command -> command.toLowerCase(Locale.ROOT).endsWith("spotify.exe")).orElse(false))
                .map(ProcessHandle::pid)
                .collect(Collectors.toSet());
        if (spotifyPids.isEmpty()) {
            return null;
        }
        final String[] title = new String[1];
        com.sun.jna.platform.win32.User32 user32 = com.sun.jna.platform.win32.User32.INSTANCE;
        // Returning true keeps enumerating; returning false stops at the first matching window.
        user32.EnumWindows((hwnd, data) -> {
            com.sun.jna.ptr.IntByReference pid = new com.sun.jna.ptr.IntByReference();
            user32.GetWindowThreadProcessId(hwnd, pid);
            if (!spotifyPids.contains((long) pid.getValue())) {
                return true;
            }
            int length = user32.GetWindowTextLength(hwnd);
            // Windows with no title or an implausibly long one (over 1024 chars) are skipped.
            if (length <= 0 || length > 1024) {
                return true;
            }
            // One extra char for the terminating NUL that GetWindowText writes.
            char[] buffer = new char[length + 1];
            user32.GetWindowText(hwnd, buffer, buffer.length);
            String text = com.sun.jna.Native.toString(buffer);
            // Only titles with an "Artist - Title" separator count; other windows are skipped
            // instead of ending the enumeration.
            if (!text.contains(" - ")) {
                return true;
            }
            title[0] = text;
            return false;
        }, null);
        if (title[0] == null) {
            return null;
        }
        // The first " - " splits the text, so "A - B - C" gives artist "A" and title "B - C".
        int separator = title[0].indexOf(" - ");
        return track(title[0].substring(separator + 3), title[0].substring(0, separator));
    }

    private static Track readMac() throws IOException, InterruptedException {
        String script = """
                if application "Spotify" is running then
                \ttell application "Spotify"
                \t\tif player state is playing then return (name of current track) & linefeed & (artist of current track)
                \tend tell
                end if
                return ""
                """;
        String[] output = run("osascript", "-e", script);
        // The script prints title then artist on separate lines; an empty result or a missing
        // artist line gives null.
        return output.length >= 2 ? track(output[0], output[1]) : null;
    }

    private static Track readLinux() throws IOException, InterruptedException {
        String[] output = run("playerctl", "--player=spotify", "metadata", "--format", "{{status}}\n{{title}}\n{{artist}}");
        // Paused or stopped players report a status other than "Playing" and count as nothing
        // playing.
        if (output.length < 3 || !output[0].equals("Playing")) {
            return null;
        }
        return track(output[1], output[2]);
    }

    /**
     * Runs a command and returns its stdout without the final line break, split into lines (empty
     * ones kept) - or nothing on any failure.
     */
    private static String[] run(String... command) throws IOException, InterruptedException {
        Process process;
        try {
            // A missing tool shows up as an IOException from start() and is treated as empty
            // output, not an error.
            process = new ProcessBuilder(command).redirectErrorStream(false).start();
        } catch (IOException missingTool) {
            return new String[0];
        }
        // Closing stdin stops the tool from waiting for input.
        process.getOutputStream().close();
        // Hung tools are killed after 3 seconds so the single executor thread is never blocked for
        // good.
        if (!process.waitFor(3, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return new String[0];
        }
        if (process.exitValue() != 0) {
            return new String[0];
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceFirst("\\R\\z", "");
        // \R splits on any line break, including Windows CRLF; the limit -1 keeps trailing empty
        // lines, such as an empty artist.
        return out.isEmpty() ? new String[0] : out.split("\\R", -1);
    }

    private static Track track(String title, String artist) {
        title = title.strip();
        artist = artist.strip();
        // An empty title means nothing usable; an empty artist is kept.
        return title.isEmpty() ? null : new Track(title, artist);
    }
}
