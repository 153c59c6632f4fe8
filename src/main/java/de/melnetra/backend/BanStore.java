/*
 * Keeps a ban map from account UUID to reason, loaded lazily from melnetra/ban.json in the config
 * directory and rewritten after each change. bans() is the only loader. If the file is unreadable
 * or its content is not a JSON object, the map starts empty and the next save overwrites the file.
 */
package de.melnetra.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.melnetra.MelneTra;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * A local ban list: a {@code uuid → reason} map persisted to
 * {@code melnetra/ban.json}. Kept in memory after the first access;
 * every mutation rewrites the file.
 */
final class BanStore {
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("melnetra").resolve("ban.json");
    private JsonObject bans;

    /**
     * A read failure is logged and leaves the empty map cached, so later calls do not retry the
     * read.
     */
    private JsonObject bans() {
        if (bans != null) return bans;
        bans = new JsonObject();
        try {
            if (Files.exists(file)) {
                JsonElement e = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                if (e.isJsonObject()) bans = e.getAsJsonObject();
            }
        } catch (Exception e) {
            MelneTra.LOGGER.warn("Could not read {}: {}", file, e.toString());
        }
        return bans;
    }

    boolean isBanned(UUID account) {
        return account != null && bans().has(account.toString());
    }

    /** @return the stored reason; {@code null} when absent/empty. */
    String reason(UUID account) {
        JsonElement e = account == null ? null : bans().get(account.toString());
        // A null reason is stored as an empty string, so isBanned stays true while reason returns
        // null.
        String r = e != null && e.isJsonPrimitive() ? e.getAsString() : "";
        return r.isEmpty() ? null : r;
    }

    void ban(UUID account, String reason) {
        if (account == null) return;
        bans().addProperty(account.toString(), reason == null ? "" : reason);
        save();
    }

    void unban(UUID account) {
        // The file is written only when an entry was actually removed.
        if (account != null && bans().remove(account.toString()) != null) save();
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            // Reads the field directly; it is non-null here because ban and unban call bans()
            // before save.
            Files.writeString(file, bans.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            MelneTra.LOGGER.warn("Could not write {}: {}", file, e.toString());
        }
    }
}
