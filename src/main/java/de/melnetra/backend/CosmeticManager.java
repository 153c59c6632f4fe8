package de.melnetra.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import de.melnetra.MelneTra;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Tracks which MelneTra users wear cosmetics, so other players can render the
 * same wings, cape, suit and badge we do.
 *
 * Lookup is lazy: every 40 ticks (~2s) we ask for up to 100 nearby players
 * we have no fresh knowledge of yet. Remote texture downloads go through
 * {@link BackendHttp}.
 */
public final class CosmeticManager {

    /** How long a fetched (positive OR negative) entry stays fresh. */
    private static final long ENTRY_TTL = 5 * 60_000L;
    /** Ticks between rounds of lookups (40 ticks = 2 s). */
    private static final int LOOKUP_INTERVAL_TICKS = 40;
    /** Cap for downloaded cosmetic textures. */
    private static final int MAX_TEXTURE_BYTES = 1_048_576;

    /**
     * One worn cosmetic. url is "" for a built-in model, and offset is already clamped to
     * -OFFSET_LIMIT..OFFSET_LIMIT.
     */
    private record Slot(String id, String url, int offset, Map<String, String> style) {}
    /** A cache entry: which slots the player wears and their ready-to-use cosmetic data. */
    private record PlayerEntry(long fetchedAt, boolean online, boolean admin, boolean partner, Map<String, Slot> slots) {
        /**
         * The badge check and the texture lookups all go through this, so a slot counts as worn
         * whenever its key is present, even with an empty id.
         */
        boolean has(String slot) { return slots.containsKey(slot); }
        /** The downloadable texture of a slot, or null when its model is built-in. */
        String url(String slot) {
            var s = slots.get(slot);
            // An empty URL stands for the built-in texture, so callers have to fall back to the
            // shipped asset rather than download.
            return s != null && !s.url().isEmpty() ? s.url() : null;
        }
    }
    /**
     * Bound for a model slot's offset; received offsets are clamped to
     * -6..6 so a tampered manifest cannot fling a model off the player.
     */
    public static final int OFFSET_LIMIT = 6;
    /** Last patched skin per player, so repeated frames reuse one instance. */
    private record SkinCache(PlayerSkin base, ClientAsset.Texture cape, PlayerSkin patched) {}

    /**
     * LOADING and FAILED both make texture() return null. Only READY hands out an asset.
     */
    private enum TextureState { LOADING, READY, FAILED }
    private static final class TextureEntry {
        TextureState state = TextureState.LOADING;
        ClientAsset.Texture asset;
    }

    private final Backend backend;
    private final BackendHttp http;
    private final Minecraft mc = Minecraft.getInstance();

    /**
     * All of these maps are touched only on the client thread. Network callbacks hop back through
     * mc.execute before reading or writing them.
     */
    private final Map<UUID, PlayerEntry> players = new HashMap<>();
    /**
     * UUIDs with a lookup in flight. They are skipped by tick() so one player is never requested
     * twice at once.
     */
    private final Set<UUID> pending = new HashSet<>();
    /**
     * Keyed by URL and never cleared, not even by reset(), so each URL is downloaded at most once
     * per session.
     */
    private final Map<String, TextureEntry> textures = new HashMap<>();
    private final Map<UUID, SkinCache> skins = new HashMap<>();
    private int ticks;
    /** Position in the changes stream; null until the backend reports one. */
    private Long syncCursor;
    private boolean syncing;

    CosmeticManager(Backend backend, BackendHttp http) {
        this.backend = backend;
        this.http = http;
    }

    void reset() {
        players.clear();
        pending.clear();
        // Patched skins point at per-player entries that are now gone, so they must not outlive
        // the player map.
        skins.clear(); // the textures themselves stay: same URLs keep their meaning
        syncCursor = null;
        syncing = false;
    }

    private boolean enabled() {
        return backend.getState() == Backend.State.ONLINE
                && MelneTra.get().settings().showCosmetics.isEnabled();
    }

    // ------------------------------------------------------------------ fetching

    void tick() {
        // The counter runs on even while offline, so rounds stay 40 ticks apart. After about 2^31
        // ticks it wraps negative, but the % test still fires on multiples of 40.
        if (++ticks % LOOKUP_INTERVAL_TICKS != 0) return;
        if (mc.level == null || backend.getState() != Backend.State.ONLINE) return;
        syncChanges();

        long now = System.currentTimeMillis();
        List<UUID> wanted = new ArrayList<>();
        for (AbstractClientPlayer player : mc.level.players()) {
            UUID id = player.getUUID();
            PlayerEntry entry = players.get(id);
            // Fresh negative entries count as known too, so a player with no cosmetics is asked
            // about at most once per ENTRY_TTL (5 minutes).
            if (pending.contains(id) || (entry != null && now - entry.fetchedAt < ENTRY_TTL)) continue;
            wanted.add(id);
            if (wanted.size() == 100) break; // at most 100 players per lookup
        }
        if (wanted.isEmpty()) return;
        // Marked before the request goes out, so the next round does not ask again while this one
        // is still in flight.
        pending.addAll(wanted);

        JsonArray uuids = new JsonArray();
        wanted.forEach(id -> uuids.add(id.toString()));
        JsonObject body = new JsonObject();
        body.add("uuids", uuids);

        // If the backend reconnects or resets before the reply, the generation differs and the
        // stale answer is dropped.
        int gen = backend.generation();
        http.request("POST", backend.url("/v1/cosmetics/players/lookup"), body, null).whenComplete((json, error) ->
                mc.execute(() -> {
                    // Cleared on every outcome, failures included, so a failed lookup is simply
                    // retried on a later round.
                    wanted.forEach(pending::remove);
                    if (gen != backend.generation() || error != null) return;
                    long time = System.currentTimeMillis();
                    // Mark all as looked-up first so players nobody wears drop out of the queue.
                    for (UUID id : wanted) players.put(id, new PlayerEntry(time, false, false, false, Map.of()));
                    JsonElement list = Json.obj(json).get("players");
                    if (list == null || !list.isJsonArray()) return;
                    for (JsonElement e : list.getAsJsonArray())
                        if (e.isJsonObject()) store(e.getAsJsonObject(), time);
                    // Pruning runs only after fresh data has arrived, so entries just written are
                    // never older than the cutoff.
                    prune(time);
                }));
    }

    /** Caches one wearer's manifest entry; shared by lookups and the delta feed. */
    private void store(JsonObject p, long time) {
        try {
            // A missing uuid gives "", and fromString throws IllegalArgumentException, which the
            // catch below turns into a skipped entry.
            UUID id = UUID.fromString(Json.str(p, "uuid", ""));
            Map<String, Slot> slots = new HashMap<>();
            for (var slot : Json.obj(p, "cosmetics").entrySet()) {
                JsonObject c = Json.obj(slot.getValue());
                String url = Json.str(c, "textureUrl");
                // Clamped here so everything that reads Slot.offset can rely on the range. For
                // example, a received 40 becomes 6 and -9 becomes -6.
                int offset = Math.max(-OFFSET_LIMIT, Math.min(OFFSET_LIMIT, Json.integer(c, "offset")));
                Map<String, String> style = Models.Profile.style(Json.obj(c, "style"));
                slots.put(slot.getKey(), new Slot(Json.str(c, "id", ""), url == null ? "" : url, offset, style));
            }
            players.put(id, new PlayerEntry(time, Json.bool(p, "online"), Json.bool(p, "admin"),
                    Json.bool(p, "partner"), Map.copyOf(slots)));
            skins.remove(id); // slots changed: rebuild the skin on next patch
        } catch (IllegalArgumentException ignored) {
            // Malformed entry from the backend: keep existing data untouched.
        }
    }

    /**
     * Keeps the cache mirrored with the backend: each lookup round asks which
     * of the known players around us changed since the last cursor. Changed
     * players are reset and refilled from the entries sent along.
     */
    private void syncChanges() {
        // Only one changes request is in flight at a time. The flag is cleared in the completion
        // callback, whatever the outcome.
        if (syncing) return;
        JsonArray uuids = new JsonArray();
        for (AbstractClientPlayer player : mc.level.players()) {
            // Only players already in the cache are sent, because a change only matters for
            // entries we hold.
            if (!players.containsKey(player.getUUID())) continue;
            uuids.add(player.getUUID().toString());
            if (uuids.size() == 200) break; // at most 200 players per request
        }
        // The first call is sent even with no UUIDs, so the backend can hand out an initial
        // cursor.
        if (syncCursor != null && uuids.isEmpty()) return;
        JsonObject body = new JsonObject();
        if (syncCursor != null) body.addProperty("since", syncCursor);
        body.add("uuids", uuids);
        syncing = true;
        int gen = backend.generation();
        http.request("POST", backend.url("/v1/cosmetics/players/changes"), body, null)
                .whenComplete((json, error) -> mc.execute(() -> {
            syncing = false;
            if (gen != backend.generation() || error != null) return;
            JsonObject o = Json.obj(json);
            // Without a cursor the reply is ignored whole, and the old cursor stays.
            if (!o.has("cursor")) return;
            // The cursor advances before the changed list is applied. A malformed list that
            // follows does not make the same changes replay.
            syncCursor = o.get("cursor").getAsLong();
            long time = System.currentTimeMillis();
            // Changed players lose their cached entry; the entries sent along replace it.
            JsonElement changed = o.get("changed");
            if (changed == null || !changed.isJsonArray()) return;
            for (JsonElement e : changed.getAsJsonArray()) {
                try {
                    UUID id = UUID.fromString(e.getAsString());
                    // The entry is reset to an empty, fresh one, so a changed player who is not in
                    // "players" counts as wearing nothing until the TTL runs out.
                    players.put(id, new PlayerEntry(time, false, false, false, Map.of()));
                    skins.remove(id);
                } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
                    // Malformed id from the delta: keep existing data untouched.
                }
            }
            JsonElement list = o.get("players");
            if (list != null && list.isJsonArray())
                for (JsonElement e : list.getAsJsonArray())
                    if (e.isJsonObject()) store(e.getAsJsonObject(), time);
        }));
    }

    private void prune(long now) {
        // No cleanup below 2000 entries. Above that, entries older than 30 minutes (6 × ENTRY_TTL)
        // are dropped.
        if (players.size() < 2_000) return;
        players.values().removeIf(e -> now - e.fetchedAt > 6 * ENTRY_TTL);
    }

    /** Mirror the local player's own cosmetics immediately instead of waiting for the server. */
    void updateLocal(Models.Profile profile) {
        // There is no session without a user, so there is no UUID to mirror onto.
        if (mc.getUser() == null) return;
        UUID self = mc.getUser().getProfileId();
        Map<String, Slot> slots = new HashMap<>();
        profile.equipped().forEach((slot, cosmetic) -> slots.put(slot,
                new Slot(cosmetic.id(), cosmetic.textureUrl() == null ? "" : cosmetic.textureUrl(),
                        profile.offset(slot), profile.styles().getOrDefault(slot, Map.of()))));
        players.put(self, new PlayerEntry(System.currentTimeMillis(),
                true, profile.cmsAdmin(), profile.partner(), Map.copyOf(slots)));
        skins.remove(self);
    }

    // ------------------------------------------------------------------ queries

    /** Whether this player wears the MelneTra badge -- the gate for showing their nametag icon. */
    public boolean hasBadge(UUID id) {
        if (!enabled()) return false;
        PlayerEntry entry = players.get(id);
        // The badge shows only for wearers the backend reports as online.
        return entry != null && entry.has("badge") && entry.online;
    }

    /** Whether this player is known to run MelneTra themselves. */
    public boolean usesMelneTra(UUID id) {
        // These identity queries ignore enabled(), so they still answer while cosmetics are hidden
        // or the backend is offline.
        var entry = players.get(id);
        return entry != null && entry.online;
    }

    /** CMS permission of this player as last reported by the backend. */
    public boolean isAdmin(UUID id) {
        var entry = players.get(id);
        return entry != null && entry.admin;
    }

    /** Whether this player is recorded as a partner. */
    public boolean isPartner(UUID id) {
        var entry = players.get(id);
        return entry != null && entry.partner;
    }

    /** The default wings sheet, used by wings cosmetics without a texture of their own. */
    public static final Identifier DEFAULT_WINGS = MelneTra.id("textures/cosmetic/wings.png");

    /**
     * The wings texture this player should render, or null (hidden, or still
     * downloading). Wearers without a downloadable wings file get the built-in
     * texture of their cosmetic.
     */
    public Identifier wingsTexture(UUID id) {
        if (!enabled()) return null;
        PlayerEntry entry = players.get(id);
        if (entry == null || !entry.has("wings")) return null;
        // A built-in wings texture is always available, because an unknown id falls back to
        // DEFAULT_WINGS.
        if (entry.url("wings") == null) return builtInWings(entry.slots().get("wings").id());
        ClientAsset.Texture texture = texture(entry.url("wings"));
        return texture == null ? null : texture.texturePath();
    }

    /** The wearer's catalog id for a slot, or null when they wear nothing there. */
    public String cosmeticId(UUID id, String slot) {
        if (!enabled()) return null;
        PlayerEntry entry = players.get(id);
        Slot s = entry == null ? null : entry.slots().get(slot);
        return s == null ? null : s.id();
    }

    /** The wearer's customized offset for a slot, or 0 when none was saved. */
    public int offset(UUID id, String slot) {
        // Offsets and styles are answered even while cosmetics are disabled. The gating happens in
        // the callers that render.
        PlayerEntry entry = players.get(id);
        Slot s = entry == null ? null : entry.slots().get(slot);
        return s == null ? 0 : s.offset();
    }

    /** One named style variant chosen for this wearer's cosmetic, or null. */
    public String style(UUID id, String slot, String option) {
        PlayerEntry entry = players.get(id);
        Slot s = entry == null ? null : entry.slots().get(slot);
        return s == null ? null : s.style().get(option);
    }

    /** Whether this player wears anything in the slot, without materializing any texture. */
    public boolean has(UUID id, String slot) {
        if (!enabled()) return false;
        PlayerEntry entry = players.get(id);
        return entry != null && entry.has(slot);
    }

    /**
     * The player's skin with our cape swapped in. The result is cached per
     * player so repeated frames reuse one instance. While the cape is still
     * downloading the original skin is returned unchanged.
     */
    public PlayerSkin patchSkin(UUID id, PlayerSkin skin) {
        if (!enabled()) return skin;
        PlayerEntry entry = players.get(id);
        if (entry == null || !entry.has("cape")) return skin;
        // This may start a download. Until it finishes, null comes back and the plain skin is
        // used.
        ClientAsset.Texture cape = entry.url("cape") != null
                ? texture(entry.url("cape"))
                : builtInCape(entry.slots().get("cape").id());
        if (cape == null) return skin; // download pending (a plain skin renders meanwhile)
        SkinCache cached = skins.get(id);
        // The cache hit relies on identity. A new base skin or a new animation frame (a different
        // cape object) rebuilds the patched skin.
        if (cached != null && cached.base == skin && cached.cape == cape) return cached.patched;
        PlayerSkin patched = new PlayerSkin(
                skin.body(), cape, skin.elytra(), skin.model(), skin.secure());
        skins.put(id, new SkinCache(skin, cape, patched));
        return patched;
    }

    /**
     * Some capes are animated by swapping frame textures; a new frame means a
     * different cape texture, so the patched skin is rebuilt when it advances.
     * id -> ms per frame; absent means {@link #CAPE_FRAME_MS}.
     */
    private static final Map<String, Long> CAPE_FRAME_MS_OF = Map.of(
            "cape_christmas", 140L);
    private static final long CAPE_FRAME_MS = 100L;

    /** Built-in capes (no server file) -> loaded frame textures (cosmeticId -> frames). */
    private final Map<String, List<ClientAsset.Texture>> builtInCapes = new HashMap<>();

    /**
     * Current frame texture for a built-in cape -- cosmetic/cape/anim/&lt;id&gt;_0,
     * _1, … in order (the first missing frame ends the list). Without any frames
     * a single static cosmetic/cape/&lt;id&gt; is used; an id found nowhere yields
     * null. Cached per id.
     */
    private ClientAsset.Texture builtInCape(String cosmeticId) {
        if (cosmeticId == null) return null;
        List<ClientAsset.Texture> frames = builtInCapes.computeIfAbsent(cosmeticId, key -> {
            // The empty list is cached as well, so an invalid id is checked once and then always
            // yields null.
            if (!validId(key)) return List.of(); // never build a resource path from the wire
            List<ClientAsset.Texture> found = new ArrayList<>();
            // Frames must be numbered without gaps from _0. For example, _0, _1 and _3 load only
            // two frames.
            for (int i = 0; i < 128; i++) { // upper bound on frames
                var frame = new ClientAsset.ResourceTexture(MelneTra.id("cosmetic/cape/anim/" + key + "_" + i));
                if (!exists(frame)) break;
                found.add(frame);
            }
            if (found.isEmpty()) { // a single static custom cape: one file, same name
                var still = new ClientAsset.ResourceTexture(MelneTra.id("cosmetic/cape/" + key));
                if (exists(still)) found.add(still);
            }
            return List.copyOf(found);
        });
        if (frames.isEmpty()) return null;
        if (frames.size() == 1) return frames.get(0);
        long frameMs = CAPE_FRAME_MS_OF.getOrDefault(cosmeticId, CAPE_FRAME_MS);
        // Frames are picked from wall-clock time, so all players wearing the same cape animate in
        // step. At 140 ms with 4 frames, the cycle repeats every 560 ms.
        return frames.get((int) ((System.currentTimeMillis() / frameMs) % frames.size()));
    }

    /**
     * Built-in wings of a cosmetic: assets/melnetra/textures/cosmetic/wings/&lt;id&gt;.png
     * (same cosmeticId naming as the built-in capes) when one with that name ships,
     * else the default sheet itself.
     */
    private final Map<String, Identifier> builtInWings = new HashMap<>();
    private Identifier builtInWings(String cosmeticId) {
        if (cosmeticId == null) return DEFAULT_WINGS;
        return builtInWings.computeIfAbsent(cosmeticId, key -> {
            if (!validId(key)) return DEFAULT_WINGS; // never build a resource path from the wire
            Identifier own = MelneTra.id("textures/cosmetic/wings/" + key + ".png");
            return mc.getResourceManager().getResource(own).isPresent() ? own : DEFAULT_WINGS;
        });
    }

    /** Built-in whole-body suit textures per suit cosmeticId (NO_SUIT when no file exists). */
    private final Map<String, Identifier> builtInSuits = new HashMap<>();
    private static final Identifier NO_SUIT = MelneTra.id("textures/cosmetic/suit/missing.png");

    /**
     * The whole-body suit texture this player should render, or null (hidden).
     * A built-in suit selects its own slim file when one ships under
     * {@code textures/cosmetic/suit/<id>_slim.png}, otherwise the suit's normal
     * file is reused.
     */
    public Identifier suitTexture(UUID id, boolean slim) {
        if (!enabled()) return null;
        PlayerEntry entry = players.get(id);
        if (entry == null || !entry.has("suit")) return null;
        if (entry.url("suit") != null) {
            ClientAsset.Texture texture = texture(entry.url("suit"));
            return texture == null ? null : texture.texturePath();
        }
        String cosmeticId = entry.slots().get("suit").id();
        // The slim and wide lookups are cached separately under "#slim"-suffixed keys, because
        // they can resolve to different files.
        Identifier texture = builtInSuits.computeIfAbsent(cosmeticId + (slim ? "#slim" : ""), key -> {
            // The check uses cosmeticId, not the key, because the "#" in a slim key would always
            // fail validation.
            if (!validId(cosmeticId)) return NO_SUIT; // never build a resource path from the wire
            Identifier wide = MelneTra.id("textures/cosmetic/suit/" + cosmeticId + ".png");
            Identifier own = slim ? MelneTra.id("textures/cosmetic/suit/" + cosmeticId + "_slim.png") : wide;
            if (mc.getResourceManager().getResource(own).isPresent()) return own;
            return mc.getResourceManager().getResource(wide).isPresent() ? wide : NO_SUIT;
        });
        // NO_SUIT is only a cache marker for "nothing found". It is never returned as a texture.
        return texture == NO_SUIT ? null : texture;
    }

    /**
     * Resource path from the wire — strict to [a-z0-9_]. A tampered id
     * (uppercase, traversal, ':') could otherwise throw out of Identifier.
     */
    private static boolean validId(String id) {
        // An empty id is rejected, so the resource path never ends in a bare "_" or "/".
        if (id.isEmpty()) return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '_') return false;
        }
        return true;
    }

    private boolean exists(ClientAsset.ResourceTexture texture) {
        return mc.getResourceManager().getResource(texture.texturePath()).isPresent();
    }

    /**
     * Ready texture for a slot, or null while downloading / when unavailable.
     * Downloads run at most once per URL; success and failure are both cached so
     * a permanently dead URL is not retried forever.
     */
    private ClientAsset.Texture texture(String url) {
        TextureEntry entry = textures.get(url);
        // A FAILED entry also returns null and is never retried.
        if (entry != null) return entry.state == TextureState.READY ? entry.asset : null;

        TextureEntry created = new TextureEntry();
        // The entry is registered before the download starts, so calls in later frames see LOADING
        // instead of starting a second download.
        textures.put(url, created);
        http.download(url, MAX_TEXTURE_BYTES).whenComplete((bytes, error) -> mc.execute(() -> {
            if (error != null) {
                created.state = TextureState.FAILED;
                MelneTra.LOGGER.warn("Could not download cosmetic texture {}: {}", url, BackendHttp.describe(error));
                return;
            }
            try {
                NativeImage image = NativeImage.read(bytes);
                // Images over 2048 in either dimension are refused after decoding, on top of the 1
                // MiB byte cap.
                if (image.getWidth() > 2048 || image.getHeight() > 2048) {
                    image.close();
                    throw new IllegalStateException("texture too large");
                }
                // The texture id comes from a hash of the URL, so any URL maps to a valid resource
                // path.
                Identifier id = MelneTra.id("cosmetic/" + hash(url));
                mc.getTextureManager().register(id, new DynamicTexture(() -> "melnetra cosmetic " + url, image));
                created.asset = new ClientAsset.ResourceTexture(id, id);
                created.state = TextureState.READY;
            } catch (Exception e) {
                created.state = TextureState.FAILED;
                MelneTra.LOGGER.warn("Invalid cosmetic texture {}: {}", url, e.getMessage());
            }
        }));
        return null;
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            // Only the first 10 digest bytes are used, which gives 20 hex characters.
            return HexFormat.of().formatHex(digest, 0, 10);
        } catch (Exception e) {
            // Fallback in case the digest cannot be made, so that a texture id is still produced.
            return Integer.toHexString(text.hashCode());
        }
    }
}
