package de.melnetra.core;

import com.google.gson.JsonObject;

import de.melnetra.MelneTra;
import de.melnetra.notification.NotificationType;
import de.melnetra.profile.ProfileSerializer;
import de.melnetra.settings.Setting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

/**
 * Named profiles, one json file each in the profiles folder. Exactly one profile is active; its
 * file is what the config autosave writes.
 *
 * File work runs on the config IO thread and is waited for, so it is ordered after any queued
 * autosave: a rename or delete can never be undone by a save that was still pending.
 * Every action reports its result as a notification, the profiles page shows none itself.
 */
public final class ProfileManager {

    private static final String DEFAULT_PROFILE = "Default";

    private final MelneTra client;
    private final ConfigManager config;

    private String active = DEFAULT_PROFILE;
    private List<String> profiles = List.of();
    private List<Path> importFiles = List.of();

    public ProfileManager(MelneTra client) {
        this.client = client;
        this.config = client.config();
    }

    /**
     * Loads the profile stored as active in client.json, or the default one. The profile is
     * applied even without a file, because applying is what turns default-on modules on.
     */
    public void init() {
        String stored = config.readActiveProfileName();
        active = stored != null && !stored.isBlank() ? stored : DEFAULT_PROFILE;
        JsonObject json = ConfigManager.readJson(fileOf(active));
        // A null json means no file, and applying null gives the default state, as in
        // resetToDefaults.
        apply(json);
        if (json == null) {
            // First start or a lost file: write it so the profile shows up in the list.
            config.saveActiveAsync();
            config.writeClientFileAsync();
        }
        refresh();
    }

    public Path fileOf(String name) {
        return config.getProfilesDir().resolve(name + ".json");
    }

    public String getActive() {
        return active;
    }

    public List<String> getProfiles() {
        return profiles;
    }

    public List<Path> getImportFiles() {
        return importFiles;
    }

    /**
     * A file-name-safe profile name: letters, digits, single spaces, '_' and '-', at most 32
     * characters; null when nothing usable remains.
     */
    public static String sanitize(String raw) {
        if (raw == null) return null;
        // Example: "  My  Profile!! " becomes "My Profile". The strip after the cut keeps a
        // trailing space from surviving the 32-character limit.
        String name = raw.replaceAll("[^\\p{L}\\p{N} _-]", "").replaceAll(" +", " ").strip();
        if (name.length() > 32) name = name.substring(0, 32).strip();
        return name.isEmpty() ? null : name;
    }

    /** Creates a profile holding the current state; the active profile does not change. */
    public void create(String rawName) {
        String name = sanitize(rawName);
        if (name == null) return;
        // This checks files on disk, not the cached list, so a file added since the last refresh
        // still counts as taken.
        String unique = unique(name);
        if (store(unique, ProfileSerializer.serialize(client))) {
            success("Profile created", unique);
        } else {
            error("Could not create profile", unique);
        }
    }

    public void save() {
        config.saveActiveAsync();
        success("Profile saved", active);
    }

    /** Saves the current profile, then applies the other one and makes it active. */
    public void load(String name) {
        // This save is queued before the read below on the same IO thread. active still names the
        // old profile here, so the unsaved state lands in the old file before the switch.
        config.saveActiveAsync();
        JsonObject json = onIo(() -> ConfigManager.readJson(fileOf(name)));
        if (json == null) {
            error("Could not load profile", name);
            // The refresh drops a vanished file from the list.
            refresh();
            return;
        }
        activate(name, json);
        success("Profile loaded", name);
    }

    public void rename(String oldName, String newName) {
        String name = sanitize(newName);
        if (name == null) {
            error("Could not rename profile", "Enter a valid name");
            return;
        }
        if (name.equals(oldName)) return;
        // The existence check and the move run together on the IO thread. The result is null when
        // the move throws (e.g. the old file is gone) and false when the target exists, so the
        // message below can tell the two apart.
        Boolean moved = onIo(() -> {
            if (Files.exists(fileOf(name))) return false;
            Files.move(fileOf(oldName), fileOf(name));
            return true;
        });
        if (!Boolean.TRUE.equals(moved)) {
            error("Could not rename profile", Boolean.FALSE.equals(moved) ? name + " already exists" : oldName);
            return;
        }
        // client.json is rewritten only when the active profile moved, so the next start still
        // finds it.
        if (oldName.equals(active)) {
            active = name;
            config.writeClientFileAsync();
        }
        refresh();
        success("Profile renamed", oldName + " → " + name);
    }

    /** Deletes the profile; deleting the active one switches to another profile or the default. */
    public void delete(String name) {
        // A file that was already gone gives false and takes the error path.
        Boolean deleted = onIo(() -> Files.deleteIfExists(fileOf(name)));
        if (!Boolean.TRUE.equals(deleted)) {
            error("Could not delete profile", name);
            refresh();
            return;
        }
        // The refresh comes first so that profiles no longer holds the deleted name when the next
        // one is picked.
        refresh();
        if (name.equals(active)) {
            String next = profiles.isEmpty() ? DEFAULT_PROFILE : profiles.get(0);
            // With no profiles left, "Default" has no file, so readJson gives null and the default
            // state is applied. activate does not mark that as a change, hence the explicit save
            // below.
            activate(next, onIo(() -> ConfigManager.readJson(fileOf(next))));
            if (profiles.isEmpty()) {
                // The default profile starts from the default state and is written at once.
                config.saveActiveAsync();
                // This refresh is queued behind the save on the IO thread, so the new Default file
                // is listed.
                refresh();
            }
        }
        success("Profile deleted", name);
    }

    /** Copies the profile to the exports folder; the active profile is saved first. */
    public void export(String name) {
        // Only the active profile has in-memory state newer than its file; its save is queued
        // ahead of the copy.
        if (name.equals(active)) config.saveActiveAsync();
        Path target = config.getExportsDir().resolve(name + ".json");
        // Files.copy returns the target, so null here can only mean the copy failed.
        Path copied = onIo(() -> Files.copy(fileOf(name), target, StandardCopyOption.REPLACE_EXISTING));
        if (copied == null) {
            error("Could not export profile", name);
        } else {
            success("Profile exported", "Saved to exports/" + target.getFileName());
        }
    }

    /** Imports a profile file, e.g. one from the imports folder, as a new profile. */
    public void importFile(Path file) {
        String fileName = file.getFileName().toString();
        // sanitize may leave nothing; importJson then names the profile "Imported".
        String name = sanitize(fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - ".json".length()) : fileName);
        importJson(name, onIo(() -> ConfigManager.readJson(file)), fileName);
    }

    public void importClipboard() {
        String text = Minecraft.getInstance().keyboardHandler.getClipboard();
        // Taken names are numbered, e.g. "Clipboard 2".
        importJson("Clipboard", ConfigManager.parseJson(text), "Clipboard");
    }

    /** Applies the default state to the active profile and saves it. */
    public void resetToDefaults() {
        apply(null);
        config.saveActiveAsync();
        success("Profile reset", active + " is back to the defaults");
    }

    /** Rescans the profiles and the imports folder. */
    public void refresh() {
        List<Path> profileFiles = onIo(() -> jsonFiles(config.getProfilesDir()));
        // If a scan fails, the previous list is kept rather than emptied.
        if (profileFiles != null) {
            // Profiles are shown in case-insensitive order. Import files keep the path order from
            // jsonFiles.
            profiles = profileFiles.stream().map(ProfileManager::baseName)
                    .sorted(String.CASE_INSENSITIVE_ORDER).toList();
        }
        List<Path> imports = onIo(() -> jsonFiles(config.getImportsDir()));
        if (imports != null) importFiles = imports;
    }

    private void importJson(String name, JsonObject json, String source) {
        if (!ProfileSerializer.isValid(json)) {
            error("Import failed", source + " is not a MelneTra profile");
            return;
        }
        String unique = unique(name != null ? name : "Imported");
        if (store(unique, json)) {
            success("Profile imported", unique);
        } else {
            error("Import failed", source);
        }
    }

    /** Makes the profile active and applies it; loading does not schedule a save of itself. */
    private void activate(String name, JsonObject json) {
        active = name;
        // withoutDirty keeps the loaded values from counting as edits. writeClientFileAsync
        // records the new active name.
        config.withoutDirty(() -> apply(json));
        config.writeClientFileAsync();
    }

    /** Applies the profile, then lets the listeners of the settings it changed see their new values. */
    private void apply(JsonObject json) {
        ProfileSerializer.apply(client, json);
        Setting.announceSilentResets();
    }

    private boolean store(String name, JsonObject json) {
        // A write that throws (null) counts as failed like false. The list is refreshed either
        // way.
        boolean written = Boolean.TRUE.equals(onIo(() -> ConfigManager.writeJson(fileOf(name), json)));
        refresh();
        return written;
    }

    /** The name itself if no profile has it, else the name with the first free number appended. */
    private String unique(String name) {
        String candidate = name;
        // Example: if "Main" and "Main 2" exist, the result is "Main 3". Numbering starts at 2.
        for (int i = 2; Files.exists(fileOf(candidate)); i++) {
            candidate = name + " " + i;
        }
        return candidate;
    }

    /**
     * Runs file work on the config IO thread and waits for it; null when it failed. After
     * shutdown it runs on the caller, like ConfigManager's late saves.
     */
    private <T> T onIo(Callable<T> task) {
        try {
            try {
                // On the 5-second timeout this returns null, but the task is not cancelled and may
                // still complete later on the IO thread.
                return config.io().submit(task).get(5, TimeUnit.SECONDS);
            } catch (RejectedExecutionException e) {
                // Once the executor is shut down it rejects tasks, so the work runs inline on the
                // caller.
                return task.call();
            }
        } catch (Exception e) {
            MelneTra.LOGGER.error("Profile file operation failed", e);
            return null;
        }
    }

    private static List<Path> jsonFiles(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".json"))
                    .sorted().toList();
        }
    }

    private static String baseName(Path file) {
        String name = file.getFileName().toString();
        // jsonFiles only lists names ending in ".json", so this cut is always in range.
        return name.substring(0, name.length() - ".json".length());
    }

    private void success(String title, String message) {
        client.notifications().push(title, message, NotificationType.SUCCESS);
    }

    private void error(String title, String message) {
        client.notifications().push(title, message, NotificationType.ERROR);
    }
}
