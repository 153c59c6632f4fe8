package de.melnetra.spotify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * On Linux SpotifyReader runs {@code playerctl} from the PATH the JVM started with, so each case
 * runs SpotifyReader.read() in a child JVM whose PATH starts with a stand-in playerctl that prints
 * the given output.
 */
@EnabledOnOs(OS.LINUX)
class SpotifyReaderTest {

    /** Entry point of the child JVM: prints the track read, or "null". */
    public static void main(String[] args) throws Exception {
        // A timeout throws here and the child prints nothing.
        SpotifyReader.Track track = SpotifyReader.read().get(10, TimeUnit.SECONDS);
        System.out.println(track == null ? "null" : track.title() + "|" + track.artist());
    }

    @TempDir
    Path bin;

    /** What read() returns while playerctl prints {@code output} (a printf format). */
    private String readWhilePlayerctlPrints(String output) throws Exception {
        Path playerctl = bin.resolve("playerctl");
        // printf turns the \n escapes into newlines; the output sits inside single quotes, so it
        // may not contain one.
        Files.writeString(playerctl, "#!/bin/sh\nprintf '" + output + "'\n");
        assertTrue(playerctl.toFile().setExecutable(true));
        // The child JVM needs the test, SpotifyReader and slf4j on its classpath; duplicates are
        // dropped.
        String classpath = Stream.of(SpotifyReaderTest.class, SpotifyReader.class, org.slf4j.Logger.class)
                .map(type -> {
                    try {
                        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                })
                .distinct().collect(Collectors.joining(File.pathSeparator));
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, SpotifyReaderTest.class.getName());
        // bin comes first so this script shadows any installed playerctl.
        builder.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        // Discarding stderr keeps an unread, full pipe from blocking the child.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        // Stdout is read to the end before waiting, otherwise a full pipe could block the child.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return out;
    }

    @Test
    void emptyArtistKeepsTheTrack() throws Exception {
        // The script's lines are status, title, artist.
        assertEquals("Song|Band", readWhilePlayerctlPrints("Playing\\nSong\\nBand\\n"));
        assertEquals("Song|", readWhilePlayerctlPrints("Playing\\nSong\\n\\n"));
        // A status other than Playing gives no track, as does an empty title.
        assertEquals("null", readWhilePlayerctlPrints("Paused\\nSong\\nBand\\n"));
        assertEquals("null", readWhilePlayerctlPrints("Playing\\n\\nBand\\n"));
    }
}
