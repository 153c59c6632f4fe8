/*
 * Turns backend JSON objects into immutable records. Each record's static of(JsonObject) reads its
 * fields through the Json helpers, supplying defaults for text fields, and builds nested lists by
 * passing a child record's of method to Json.list. Profile, Daily and Advent add derived queries.
 * Profile's with methods return changed copies instead of mutating, so a caller must keep the
 * returned instance. The time checks in Daily and Advent parse ISO-8601 instants and compare them
 * with the system clock at the moment of the call.
 */
package de.melnetra.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Typed views of the wire JSON. Parsing is lenient: fields are optional and default to safe values. */
public final class Models {
    /**
     * Only a namespace for the nested records, so it is never instantiated.
     */
    private Models() {
    }

    public record StatusComponent(String id, String name, String state, String message) {
        static StatusComponent of(JsonObject o) {
            // A missing state reads as "operational". The message has no default, so it is
            // whatever Json.str gives without one.
            return new StatusComponent(Json.str(o, "id", ""), Json.str(o, "name", ""),
                    Json.str(o, "state", "operational"), Json.str(o, "message"));
        }
    }

    /** The service status together with the client version information. */
    public record Status(String state, boolean maintenance, String message, String latestVersion, String minVersion,
                         String downloadUrl, boolean updateAvailable, boolean updateRequired, int onlinePlayers,
                         List<StatusComponent> components) {
        static Status of(JsonObject o) {
            // The version fields come from the nested client object, while state, maintenance,
            // message, player count and components come from the top level.
            JsonObject client = Json.obj(o, "client");
            return new Status(
                    Json.str(o, "state", "operational"),
                    Json.bool(o, "maintenance"),
                    Json.str(o, "message"),
                    Json.str(client, "latestVersion", ""),
                    Json.str(client, "minVersion", ""),
                    Json.str(client, "downloadUrl"),
                    Json.bool(client, "updateAvailable"),
                    Json.bool(client, "updateRequired"),
                    Json.integer(o, "onlinePlayers"),
                    Json.list(o.get("components"), StatusComponent::of));
        }
    }

    public record NewsItem(String slug, String title, String summary, String content, String imageUrl,
                           boolean pinned, String publishedAt) {
        static NewsItem of(JsonObject o) {
            return new NewsItem(
                    Json.str(o, "slug", ""),
                    Json.str(o, "title", ""),
                    Json.str(o, "summary"),
                    Json.str(o, "content"),
                    Json.str(o, "imageUrl"),
                    Json.bool(o, "pinned"),
                    Json.str(o, "publishedAt"));
        }
    }

    public record Change(String type, String text) {
        static Change of(JsonObject o) {
            // A change without a type is treated as "changed", and one without text gets an empty
            // string.
            return new Change(Json.str(o, "type", "changed"), Json.str(o, "text", ""));
        }
    }

    public record Changelog(String version, String title, String channel, String releasedAt, List<Change> changes) {
        static Changelog of(JsonObject o) {
            return new Changelog(
                    Json.str(o, "version", ""),
                    Json.str(o, "title", ""),
                    Json.str(o, "channel", "release"),
                    Json.str(o, "releasedAt"),
                    Json.list(o.get("changes"), Change::of));
        }
    }

    public record Partner(String slug, String name, String description, String websiteUrl, String logoUrl,
                          String serverAddress, boolean featured) {
        static Partner of(JsonObject o) {
            return new Partner(
                    Json.str(o, "slug", ""),
                    Json.str(o, "name", ""),
                    Json.str(o, "description"),
                    Json.str(o, "websiteUrl"),
                    Json.str(o, "logoUrl"),
                    Json.str(o, "serverAddress"),
                    Json.bool(o, "featured"));
        }
    }

    /** {@code price} is {@code -1} when omitted (not for sale); {@code durationDays} defaults to 30. */
    public record Cosmetic(String id, String name, String description, String type, String rarity, String textureUrl,
                           boolean defaultOwned, int price, int durationDays, String expiresAt) {
        static Cosmetic of(JsonObject o) {
            JsonElement p = o.get("price");
            // Only a JSON number counts as a price. An absent price, JSON null or a quoted value
            // such as "5" gives -1, which forSale treats as not for sale.
            int price = p != null && p.isJsonPrimitive() && p.getAsJsonPrimitive().isNumber() ? p.getAsInt() : -1;
            int days = Json.integer(o, "durationDays");
            return new Cosmetic(
                    Json.str(o, "id", ""),
                    Json.str(o, "name", ""),
                    Json.str(o, "description"),
                    Json.str(o, "type", ""),
                    Json.str(o, "rarity", "common"),
                    Json.str(o, "textureUrl"),
                    Json.bool(o, "defaultOwned"),
                    price,
                    days > 0 ? days : 30,
                    Json.str(o, "expiresAt"));
        }

        /** Whether this cosmetic has a price and is not owned by default. */
        public boolean forSale() {
            // Both conditions must hold, so a price of 0 is for sale unless defaultOwned is set. A
            // price of -1 is never for sale.
            return price >= 0 && !defaultOwned;
        }
    }

    public record Profile(String uuid, String username, List<Cosmetic> owned, Map<String, Cosmetic> equipped,
                          boolean cmsAdmin, boolean partner, Map<String, Integer> offsets,
                          Map<String, Map<String, String>> styles, int coins) {
        static Profile of(JsonObject o) {
            JsonObject cosmetics = Json.obj(o, "cosmetics");
            Map<String, Integer> offsets = new LinkedHashMap<>();
            // Gson's getAsInt also parses numeric strings, so an offset of "4" is kept as 4.
            // Objects, arrays or text such as "left" throw and are dropped by the catch below.
            for (var entry : Json.obj(cosmetics, "offsets").entrySet()) {
                try {
                    offsets.put(entry.getKey(), entry.getValue().getAsInt());
                } catch (RuntimeException ignored) {
                    // Non-numeric offsets are skipped.
                }
            }
            Map<String, Map<String, String>> styles = new LinkedHashMap<>();
            for (var entry : Json.obj(cosmetics, "styles").entrySet()) {
                // A slot whose styles are not a JSON object is skipped entirely rather than stored
                // as empty.
                if (entry.getValue().isJsonObject()) {
                    styles.put(entry.getKey(), style(entry.getValue().getAsJsonObject()));
                }
            }
            return new Profile(
                    Json.str(o, "uuid", ""),
                    Json.str(o, "username", ""),
                    Json.list(cosmetics.get("owned"), Cosmetic::of),
                    equipped(Json.obj(cosmetics, "equipped")),
                    Json.bool(o, "cmsAdmin"),
                    Json.bool(o, "partner"),
                    Map.copyOf(offsets),
                    Map.copyOf(styles),
                    Json.integer(o, "coins"));
        }

        /** One slot's style options by option key, keeping only primitive values. */
        public static Map<String, String> style(JsonObject o) {
            Map<String, String> map = new LinkedHashMap<>();
            for (var entry : o.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    // Numbers and booleans are kept as their string form, and nested objects or
                    // arrays under an option are left out.
                    map.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            return Map.copyOf(map);
        }

        public String style(String slot, String option) {
            Map<String, String> s = styles.get(slot);
            // Returns null when either the slot or the option is absent.
            return s == null ? null : s.get(option);
        }

        /** A copy with the given style changed, removed when {@code value} is null; empty slots are dropped. */
        Profile withStyle(String slot, String option, String value) {
            Map<String, Map<String, String>> map = new LinkedHashMap<>(styles);
            // Works on a mutable copy of the slot's options, starting empty for a new slot, so the
            // existing unmodifiable map is never touched.
            Map<String, String> s = new LinkedHashMap<>(map.getOrDefault(slot, Map.of()));
            if (value == null) {
                s.remove(option);
            } else {
                s.put(option, value);
            }
            // Removing the last option removes the slot too. For example, styles {hat: {color:
            // red}} with withStyle("hat", "color", null) leaves no hat entry, so no empty maps are
            // stored.
            if (s.isEmpty()) {
                map.remove(slot);
            } else {
                map.put(slot, Map.copyOf(s));
            }
            return new Profile(uuid, username, owned, equipped, cmsAdmin, partner, offsets, Map.copyOf(map), coins);
        }

        /** The offset the player chose for the {@code slot} model layer, <code>0</code> when they did not. */
        public int offset(String slot) {
            // Zero is the default because withOffset never stores a zero entry.
            return offsets.getOrDefault(slot, 0);
        }

        /** A copy with one layer's offset changed, removing the entry at zero. */
        Profile withOffset(String slot, int value) {
            Map<String, Integer> map = new LinkedHashMap<>(offsets);
            // Storing nothing for zero keeps offsets to non-default layers only. For example,
            // withOffset("cape", 0) after cape was 3 removes the key, and offset("cape") still
            // reports 0.
            if (value == 0) {
                map.remove(slot);
            } else {
                map.put(slot, value);
            }
            return new Profile(uuid, username, owned, equipped, cmsAdmin, partner, Map.copyOf(map), styles, coins);
        }

        /**
         * Only object-valued slots become cosmetics. The result keeps the JSON key order and is
         * stored in the record as it is, without Map.copyOf.
         */
        static Map<String, Cosmetic> equipped(JsonObject o) {
            Map<String, Cosmetic> map = new LinkedHashMap<>();
            for (var entry : o.entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    map.put(entry.getKey(), Cosmetic.of(entry.getValue().getAsJsonObject()));
                }
            }
            return map;
        }

        Profile withCoins(int newCoins) {
            // Every other field is carried over by reference, so only the coin balance differs
            // from this profile.
            return new Profile(uuid, username, owned, equipped, cmsAdmin, partner, offsets, styles, newCoins);
        }

        /** The owned cosmetic with this id, or null. */
        public Cosmetic ownedEntry(String cosmeticId) {
            // Linear scan that returns the first owned cosmetic with a matching id.
            for (Cosmetic c : owned) {
                if (c.id().equals(cosmeticId)) {
                    return c;
                }
            }
            return null;
        }

        Profile withEquipped(Map<String, Cosmetic> newEquipped) {
            // The given map is stored as passed, with no defensive copy.
            return new Profile(uuid, username, owned, newEquipped, cmsAdmin, partner, offsets, styles, coins);
        }
    }

    public record Friend(String uuid, String username, boolean online, String since) {
        static Friend of(JsonObject o) {
            // Falls back to `sentAt` when `since` is missing, so both share one field.
            String since = Json.str(o, "since");
            return new Friend(
                    Json.str(o, "uuid", ""),
                    Json.str(o, "username", "?"),
                    Json.bool(o, "online"),
                    since != null ? since : Json.str(o, "sentAt"));
        }
    }

    /** Accepted friendships plus incoming and outgoing requests; {@code maxFriends} defaults to 200. */
    public record Friends(List<Friend> friends, List<Friend> incoming, List<Friend> outgoing, int maxFriends) {
        static Friends of(JsonObject o) {
            // A missing limits object or a limit of zero or below falls back to 200.
            int max = Json.integer(Json.obj(o, "limits"), "maxFriends");
            return new Friends(
                    Json.list(o.get("friends"), Friend::of),
                    Json.list(o.get("incoming"), Friend::of),
                    Json.list(o.get("outgoing"), Friend::of),
                    max > 0 ? max : 200);
        }

        public long onlineCount() {
            // Counts accepted friends only. Pending incoming and outgoing requests are not
            // included.
            return friends.stream().filter(Friend::online).count();
        }
    }

    public record ChatMessage(long id, String from, String to, String content, String sentAt, boolean read) {
        static ChatMessage of(JsonObject o) {
            return new ChatMessage(
                    o.get("id").getAsLong(),
                    Json.str(o, "from", ""),
                    Json.str(o, "to", ""),
                    Json.str(o, "content", ""),
                    Json.str(o, "sentAt"),
                    Json.bool(o, "read"));
        }
    }

    public record DailyReward(int day, int coins, int bonus) {
        static DailyReward of(JsonObject o) {
            return new DailyReward(Json.integer(o, "day"), Json.integer(o, "coins"), Json.integer(o, "bonus"));
        }
    }

    public record Daily(int streak, int bestStreak, boolean claimedToday, DailyReward next, String nextClaimAt,
                        List<DailyReward> upcoming) {
        static Daily of(JsonObject o) {
            return new Daily(
                    Json.integer(o, "streak"),
                    Json.integer(o, "bestStreak"),
                    Json.bool(o, "claimedToday"),
                    DailyReward.of(Json.obj(o, "next")),
                    Json.str(o, "nextClaimAt"),
                    Json.list(o.get("upcoming"), DailyReward::of));
        }

        /** Whether the daily reward can be claimed right now. */
        public boolean claimable() {
            // Not having claimed today is enough. The time check below only matters after a claim.
            if (!claimedToday) {
                return true;
            }
            try {
                // The null check short-circuits before Instant.parse. A malformed timestamp is
                // caught below and reports not claimable rather than throwing.
                return nextClaimAt != null && System.currentTimeMillis() >= Instant.parse(nextClaimAt).toEpochMilli();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** What opening one Advent door handed out (coins, a cosmetic, or both). */
    public record AdventReward(int coins, String cosmeticId, String cosmeticName, String cosmeticRarity,
                               int cosmeticDays, boolean duplicate) {
        static AdventReward of(JsonObject o) {
            JsonElement c = o.get("cosmetic");
            // Only an object-valued cosmetic counts. A null or non-object value leaves the
            // cosmetic fields empty.
            JsonObject cosmetic = c != null && c.isJsonObject() ? c.getAsJsonObject() : null;
            return new AdventReward(
                    Json.integer(o, "coins"),
                    cosmetic == null ? null : Json.str(cosmetic, "id"),
                    cosmetic == null ? null : Json.str(cosmetic, "name", "?"),
                    cosmetic == null ? "common" : Json.str(cosmetic, "rarity", "common"),
                    Json.integer(o, "cosmeticDays"),
                    Json.bool(o, "duplicate"));
        }

        public boolean hasCosmetic() {
            // A duplicate cosmetic does not count as a new one, so describe then reports only the
            // coins.
            return cosmeticId != null && !duplicate;
        }

        /** A short text of the reward: the cosmetic and coins, or just the coins. */
        public String describe() {
            // Negative coin amounts are shown as 0.
            String coinsText = Math.max(0, coins) + " EyCoins";
            if (!hasCosmetic()) {
                return coinsText;
            }
            // Days of zero or below are described as permanent. With name Hat, 7 days and 50 coins
            // the result is "Hat (7 days) and 50 EyCoins". With 0 coins and 0 days it is just "Hat
            // (for ever)".
            String cosmetic = cosmeticName + " (" + (cosmeticDays > 0 ? cosmeticDays + " days" : "for ever") + ")";
            return coins > 0 ? cosmetic + " and " + coinsText : cosmetic;
        }
    }

    /** One calendar door; it carries a reward once opened. */
    public record AdventDoor(int day, String state, AdventReward reward) {
        static AdventDoor of(JsonObject o) {
            JsonElement r = o.get("reward");
            return new AdventDoor(
                    Json.integer(o, "day"),
                    Json.str(o, "state", "locked"),
                    r != null && r.isJsonObject() ? AdventReward.of(r.getAsJsonObject()) : null);
        }

        public boolean isOpened() {
            // Needs the opened state and a parsed reward. An opened door whose reward failed to
            // parse reports false.
            return "opened".equals(state) && reward != null;
        }

        public boolean isToday() {
            return "today".equals(state);
        }

        public boolean isMissed() {
            return "missed".equals(state);
        }
    }

    /** Everything the calendar needs. */
    public record Advent(int year, String phase, String startsAt, String nextDoorAt, int opened,
                         List<AdventDoor> doors) {
        static Advent of(JsonObject o) {
            return new Advent(
                    Json.integer(o, "year"),
                    Json.str(o, "phase", "before"),
                    Json.str(o, "startsAt"),
                    Json.str(o, "nextDoorAt"),
                    Json.integer(o, "opened"),
                    Json.list(o.get("doors"), AdventDoor::of));
        }

        public boolean isRunning() {
            return "running".equals(phase);
        }

        public boolean isBefore() {
            return "before".equals(phase);
        }

        /** The door with this day number, or null. */
        public AdventDoor door(int day) {
            // Returns the first door whose day matches.
            for (AdventDoor d : doors) {
                if (d.day() == day) {
                    return d;
                }
            }
            return null;
        }

        /** Today's door, or null when there is none. */
        public AdventDoor openable() {
            // Returns the first door in the today state. That is the only door state treated as
            // openable.
            for (AdventDoor d : doors) {
                if (d.isToday()) {
                    return d;
                }
            }
            return null;
        }

        /** The coins from all door rewards so far. */
        public int collectedCoins() {
            // Adds the coins of every door that has a reward, including duplicate rewards and
            // doors in any state.
            int sum = 0;
            for (AdventDoor d : doors) {
                if (d.reward() != null) {
                    sum += d.reward().coins();
                }
            }
            return sum;
        }

        /** Milliseconds until the first door opens, negative once it has. */
        public long millisToStart() {
            // An absent or unparseable startsAt yields Long.MAX_VALUE, which reads as a start that
            // is infinitely far away.
            return millisUntil(startsAt);
        }

        /** Whether the time covered by {@code nextDoorAt} has passed, even if no new door showed up yet. */
        public boolean nextDoorReached() {
            // The null check avoids relying on the parse failure path. The result is true the
            // moment the clock reaches nextDoorAt, whatever the doors list says.
            return nextDoorAt != null && millisUntil(nextDoorAt) <= 0;
        }

        private static long millisUntil(String iso) {
            try {
                // A positive result means the instant lies ahead. For example, a moment 1500 ms in
                // the future gives 1500, and 1500 ms in the past gives -1500.
                return Instant.parse(iso).toEpochMilli() - System.currentTimeMillis();
            } catch (Exception e) {
                return Long.MAX_VALUE; // Missing or unparseable: treat as never reached.
            }
        }
    }

    /** One coin ledger line; {@code id} is 0 when missing. */
    public record CoinTransaction(long id, int amount, int balance, String reason, String cosmeticId, String note,
                                  String createdAt) {
        static CoinTransaction of(JsonObject o) {
            return new CoinTransaction(
                    o.has("id") ? o.get("id").getAsLong() : 0L,
                    Json.integer(o, "amount"),
                    Json.integer(o, "balance"),
                    Json.str(o, "reason", ""),
                    Json.str(o, "cosmeticId"),
                    Json.str(o, "note"),
                    Json.str(o, "createdAt"));
        }
    }
}
