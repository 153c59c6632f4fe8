/*
 * Starts the host with a Default profile in which online services are off, then loads a profile
 * with no entry for that setting. Loading must move the setting back to its default, on, and reach
 * its listener, so the backend leaves DISABLED and logs in to the local backend server. The
 * backend address is set before the host starts.
 */
package de.melnetra.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.melnetra.Frames;
import de.melnetra.MelneTra;
import de.melnetra.backend.Backend;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.backend.BackendServer;

/** A profile load reaches the listeners of the settings it changes, also back to their defaults. */
class ProfileLoadTest {

    @TempDir
    static Path runDir;

    @Test
    void loadingAProfileWithOnlineServicesOnLogsIn() throws Exception {
        BackendServer server = new BackendServer(null).start();
        System.setProperty("melnetra.backend", server.url());
        Path profiles = Files.createDirectories(runDir.resolve("config/melnetra/profiles"));
        Files.writeString(profiles.resolve("Default.json"), "{\"settings\": {\"online_services\": false}}");
        // no entry: Online Services is at its default, on
        Files.writeString(profiles.resolve("Online.json"), "{\"settings\": {}}");
        Host host = Host.start(runDir);
        Backend backend = MelneTra.get().backend();
        // One tick lets startup settle before the state is checked.
        host.tick();
        assertEquals(Backend.State.DISABLED, backend.getState());

        MelneTra.get().profiles().load("Online");
        // The login happens asynchronously after the load, so frames are polled until it is done.
        Frames.until(host, backend::isLoggedIn);
        assertNotEquals(Backend.State.DISABLED, backend.getState());
        server.stop();
    }
}
