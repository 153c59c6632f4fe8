package de.melnetra.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.melnetra.MelneTra;
import de.melnetra.gui.ClickGUI;
import de.melnetra.modules.render.FPSCounter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.HostExample;

/** Settings changed in one run are saved when the client stops and read back on the next start. */
class SettingsSavedTest {

    /**
     * Rebinds the menu key in the first run. The next start must then open the panel on this key
     * and no longer on 229.
     */
    private static final int F5 = 62;

    @TempDir
    static Path runDir;

    /** Runs the host example on runDir in a new JVM (the next start) and returns its output lines. */
    private static List<String> nextStart(String commands) throws IOException, InterruptedException {
        // the test runner's class path: its own loader's if it has one (console launcher), else the system's (surefire)
        String classpath = SettingsSavedTest.class.getClassLoader() instanceof URLClassLoader loader
                ? Arrays.stream(loader.getURLs()).map(URL::getPath).collect(Collectors.joining(File.pathSeparator))
                : System.getProperty("java.class.path");
        // Starts the same java binary with the test's class path. stderr is discarded so that the
        // child cannot stall on an unread pipe.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, HostExample.class.getName(), runDir.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The whole script is written, then stdin is closed, so the child sees the end of its
        // commands.
        process.getOutputStream().write(commands.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // All output is read before waitFor(). Waiting first could block the child on a full
        // stdout pipe.
        List<String> out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        // A non-zero exit fails the test even if the output looked right.
        assertEquals(0, process.waitFor());
        return out;
    }

    @Test
    void changedSettingsAreReadBackOnTheNextStart() throws Exception {
        Host host = Host.start(runDir);
        MelneTra.get().settings().menuKeybind.set(F5);
        MelneTra.get().modules().get(FPSCounter.class).setEnabled(false);
        // Stopping saves. The next start can only see what stop() wrote.
        host.stop();

        // 229, the old menu key, must leave no screen ("none"). F5 must open the ClickGUI, so the
        // panel appears exactly once.
        List<String> out = nextStart("join 0 64 0\nrender\nkey 229\nscreen\nkey " + F5 + "\nscreen\nstop\n");
        // The FPS counter was disabled, so no line ending in "FPS " may be drawn.
        assertFalse(out.stream().anyMatch(line -> line.endsWith("FPS ")), out.toString());
        assertEquals(List.of("none", ClickGUI.class.getName()),
                out.stream().filter(line -> line.equals("none") || line.contains("ClickGUI")).toList());
    }
}
