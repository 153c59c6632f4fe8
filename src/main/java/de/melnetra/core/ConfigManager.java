/*
 * Keeps the client's JSON config under a melnetra folder in the loader's config directory and does
 * all reading and writing of those files. markDirty sets a flag and a timestamp, and tick, when
 * polled, turns that flag into one save once changes have stopped for a while. Both save paths
 * serialize the active profile on the caller's thread and hand only the disk write to a single
 * daemon IO thread. saveNow waits for that write and falls back to writing directly, then writes
 * client.json. Every write goes through writeJson, which writes a temp file and then renames it.
 * Every read goes through readJson, which moves unparsable files aside.
 */
package de.melnetra.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.melnetra.MelneTra;
import de.melnetra.profile.ProfileSerializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Owns the on-disk config layout and all file IO.
 *
 * <pre>
 * config/melnetra/
 *   client.json      meta: active profile, client version
 *   profiles/        one json per profile
 *   exports/         exported profiles
 *   imports/         json files to import
 * </pre>
 *
 * IO happens on a single background thread and is triggered by a debounced
 * dirty flag so many changes in a row do not hammer the disk.
 * Files are written to a temporary file first and then renamed over the target.
 */
public final class ConfigManager {

    /**
     * Pretty-printed, with HTML escaping off so characters such as < and = stay literal in the
     * files; PerformancePreset uses this same instance.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * tick saves only once more than 1500 ms have passed since the last markDirty, so edits
     * arriving one second apart keep pushing the save back.
     */
    private static final long AUTOSAVE_DELAY_MS = 1500;

    private final MelneTra client;
    private final Path root;
    private final Path profilesDir;
    private final Path exportsDir;
    private final Path importsDir;
    private final Path clientFile;

    /**
     * A single thread runs queued writes one at a time in submission order; as a daemon thread it
     * does not keep the JVM alive on exit.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MelneTra-IO");
        t.setDaemon(true);
        return t;
    });

    /**
     * Volatile so that a flag or timestamp written on one thread is seen by tick and saveNow
     * without locking.
     */
    private volatile boolean dirty;
    private volatile long lastChange;
    /**
     * Set only inside withoutDirty; while it is true, markDirty does nothing.
     */
    private boolean suppressDirty;

    public ConfigManager(MelneTra client) {
        this.client = client;
        this.root = FabricLoader.getInstance().getConfigDir().resolve("melnetra");
        this.profilesDir = root.resolve("profiles");
        this.exportsDir = root.resolve("exports");
        this.importsDir = root.resolve("imports");
        this.clientFile = root.resolve("client.json");

        // A failure here is only logged, so construction still succeeds; writeJson creates the
        // parent directory again before each write.
        try {
            Files.createDirectories(profilesDir);
            Files.createDirectories(exportsDir);
            Files.createDirectories(importsDir);
        } catch (IOException e) {
            MelneTra.LOGGER.error("Could not create MelneTra config directories", e);
        }
    }

    public Path getRoot() {
        return root;
    }

    public Path getProfilesDir() {
        return profilesDir;
    }

    public Path getExportsDir() {
        return exportsDir;
    }

    public Path getImportsDir() {
        return importsDir;
    }

    public ExecutorService io() {
        return io;
    }

    /**
     * Each call restarts the debounce window by refreshing the timestamp.
     */
    public void markDirty() {
        if (suppressDirty) return;
        dirty = true;
        lastChange = System.currentTimeMillis();
    }

    /** Run without triggering saves. */
    public void withoutDirty(Runnable action) {
        // The previous value is restored in finally, so nested calls keep the outer suppression
        // and an exception thrown by the action does not leave suppression on.
        boolean previous = suppressDirty;
        suppressDirty = true;
        try {
            action.run();
        } finally {
            suppressDirty = previous;
        }
    }

    public void tick() {
        // Example: a change at t=0 followed by a tick at 1400 does nothing, and a tick at 1501
        // saves. The flag is cleared before the save, so a change made during the asynchronous
        // write marks it dirty again.
        if (dirty && System.currentTimeMillis() - lastChange > AUTOSAVE_DELAY_MS) {
            dirty = false;
            saveActiveAsync();
        }
    }

    public void saveActiveAsync() {
        // The snapshot and the target file are taken now on the caller's thread, so a later state
        // change or profile switch does not alter what this queued write stores.
        JsonObject snapshot = ProfileSerializer.serialize(client);
        Path file = client.profiles().fileOf(client.profiles().getActive());
        runIo(() -> writeJson(file, snapshot));
    }

    /** Synchronous save of the active profile and the client file. */
    public void saveNow() {
        // Clearing the flag first stops a pending autosave from writing the same data again
        // afterwards.
        dirty = false;
        JsonObject snapshot = ProfileSerializer.serialize(client);
        Path file = client.profiles().fileOf(client.profiles().getActive());
        try {
            // Waits up to 5 s; writes queued earlier run first on the single thread, so this write
            // lands after them.
            io.submit(() -> writeJson(file, snapshot)).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            // On timeout, interruption or rejection, the write runs on this thread. writeJson is
            // synchronized, so it cannot interleave with the IO thread's use of the same temp
            // file.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // fall back to direct write so a slow IO thread never loses the save
            writeJson(file, snapshot);
        }
        // client.json is always written synchronously, after the profile.
        writeClientFile();
    }

    private void runIo(Runnable task) {
        // After shutdown or rejection the task runs on the caller's thread, so saves requested
        // late still reach the disk.
        if (io.isShutdown()) {
            task.run();
            return;
        }
        try {
            io.submit(task);
        } catch (RejectedExecutionException e) {
            task.run();
        }
    }

    public void shutdown() {
        // Stops accepting tasks, lets queued writes finish, and waits for them up to 3 s.
        io.shutdown();
        try {
            io.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** Name of the profile active on disk, null if none is stored or it cannot be read. */
    public String readActiveProfileName() {
        // readJson yields null for a missing or unparsable file. getAsString throws for a
        // non-string value such as an object, and that case also ends in null.
        JsonObject json = readJson(clientFile);
        if (json != null && json.has("activeProfile")) {
            try {
                return json.get("activeProfile").getAsString();
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    public void writeClientFileAsync() {
        JsonObject json = clientJson();
        runIo(() -> writeJson(clientFile, json));
    }

    private void writeClientFile() {
        writeJson(clientFile, clientJson());
    }

    private JsonObject clientJson() {
        JsonObject json = new JsonObject();
        // Records the active profile's name and the client version.
        json.addProperty("activeProfile", client.profiles().getActive());
        json.addProperty("clientVersion", MelneTra.VERSION);
        return json;
    }

    public static JsonObject readJson(Path file) {
        // Returns null when the file is missing or is not a regular file. A file that does not
        // parse to a JSON object, a bare array included, is renamed to, for example,
        // client.json.corrupt-<millis>. The next read then sees no file, while the broken content
        // is kept.
        if (!Files.isRegularFile(file)) return null;
        try {
            String content = Files.readString(file, StandardCharsets.UTF_8);
            return JsonParser.parseString(content).getAsJsonObject();
        } catch (Exception e) {
            MelneTra.LOGGER.error("Config file {} is corrupt, moving it aside", file, e);
            try {
                Path backup = file.resolveSibling(file.getFileName() + ".corrupt-" + System.currentTimeMillis());
                Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException moveError) {
                MelneTra.LOGGER.error("Could not back up corrupt file {}", file, moveError);
            }
            return null;
        }
    }

    public static JsonObject parseJson(String content) {
        try {
            // Same parsing as readJson, for in-memory text: no logging, no file handling, and null
            // on any failure.
            return JsonParser.parseString(content).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Synchronized on the class, so two writers never share a target's .tmp file at once. Because
     * the target is replaced only by a rename, a failure while writing the temp file leaves the
     * old target intact. The code tries an atomic move first and falls back to a plain replacing
     * move where the file system refuses atomic moves. It returns false after logging any IO
     * error.
     */
    public static synchronized boolean writeJson(Path file, JsonObject json) {
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(json), StandardCharsets.UTF_8);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            MelneTra.LOGGER.error("Could not write {}", file, e);
            return false;
        }
    }
}
