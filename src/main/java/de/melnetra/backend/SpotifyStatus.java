package de.melnetra.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import de.melnetra.spotify.SpotifyReader;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * The own "currently listening to" track and other players' tracks, exchanged through the backend.
 */
public final class SpotifyStatus {
    /** How long an unchanged track goes before it is sent again. */
    private static final long RESEND_INTERVAL = 30_000L;

    private final Backend backend;
    private final Minecraft mc = Minecraft.getInstance();
    private final Map<UUID, SpotifyReader.Track> others = new HashMap<>();

    private boolean lookingUp;
    private SpotifyReader.Track shared;
    private long sharedAt;
    private boolean sharing;

    SpotifyStatus(Backend backend) {
        this.backend = backend;
    }

    void reset() {
        others.clear();
        lookingUp = false;
        shared = null;
        sharedAt = 0;
        sharing = false;
    }

    /**
     * Shares the player's own track with the backend. It only sends when the track changed, when it stopped, or as
     * a periodic refresh. {@code null} clears the status when playback stops.
     */
    public void share(SpotifyReader.Track track) {
        // Only one PUT is in flight at a time; calls while it runs are dropped rather than queued.
        if (!backend.isLoggedIn() || sharing) {
            return;
        }
        long now = System.currentTimeMillis();
        // A null track is skipped only when null was already shared; a non-null track is skipped
        // only when it equals the shared one and was sent less than 30 seconds ago.
        if (track == null ? shared == null : track.equals(shared) && now - sharedAt < RESEND_INTERVAL) {
            return;
        }
        JsonObject body = new JsonObject();
        if (track == null) {
            // An explicit JSON null asks the backend to clear the status rather than leaving the
            // field out.
            body.add("track", JsonNull.INSTANCE);
        } else {
            JsonObject t = new JsonObject();
            t.addProperty("title", track.title());
            t.addProperty("artist", track.artist());
            body.add("track", t);
        }
        sharing = true;
        backend.call("PUT", "/v1/me/spotify", body, true, json -> {
            sharing = false;
            // shared only changes on success, so a failed send is retried once the next call
            // differs or the interval runs out.
            shared = track;
            sharedAt = System.currentTimeMillis();
        }, error -> {
            sharing = false;
            // Updating sharedAt on failure makes a repeated track wait the full interval before it
            // is sent again.
            sharedAt = System.currentTimeMillis();
        });
    }

    /**
     * Looks up the tracks of up to 100 of the given players. The found set replaces the previous one, so a player
     * who stopped or went offline drops out.
     */
    public void lookup(Collection<java.util.UUID> players) {
        // Only one lookup runs at a time, and only while the backend state is ONLINE.
        if (lookingUp || backend.getState() != Backend.State.ONLINE) {
            return;
        }
        if (players.isEmpty()) {
            others.clear();
            return;
        }
        JsonArray uuids = new JsonArray();
        for (java.util.UUID id : players) {
            uuids.add(id.toString());
            // Stops at 100 ids; players beyond that are not asked for and lose any earlier track
            // when the result replaces the map.
            if (uuids.size() == 100) {
                break;
            }
        }
        JsonObject body = new JsonObject();
        body.add("uuids", uuids);
        lookingUp = true;
        backend.call("POST", "/v1/spotify/players", body, false, json -> {
            lookingUp = false;
            Map<java.util.UUID, SpotifyReader.Track> found = new HashMap<>();
            JsonElement list = Json.obj(json).get("players");
            if (list != null && list.isJsonArray()) {
                for (JsonElement e : list.getAsJsonArray()) {
                    if (!e.isJsonObject()) {
                        continue;
                    }
                    JsonObject p = e.getAsJsonObject();
                    try {
                        String title = Json.str(p, "title", "");
                        // Entries with no title are dropped, and a malformed uuid is skipped
                        // through the IllegalArgumentException catch.
                        if (!title.isEmpty()) {
                            found.put(java.util.UUID.fromString(Json.str(p, "uuid", "")),
                                    new SpotifyReader.Track(title, Json.str(p, "artist", "")));
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            // The map is replaced only on success; on failure the previous tracks stay.
            others.clear();
            others.putAll(found);
        }, error -> lookingUp = false);
    }

    public void clearOthers() {
        others.clear();
    }

    /** The track this player shares (the own shared track for the local player), or {@code null}. */
    public SpotifyReader.Track track(java.util.UUID id) {
        // The local player is answered from the own shared track, not from the lookup result.
        if (mc.getUser() != null && Objects.equals(id, mc.getUser().getProfileId())) {
            return shared;
        }
        return others.get(id);
    }
}
