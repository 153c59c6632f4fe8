// Stand-in for the client's own backend and download server (stubs/): a loopback HTTP server with its state in memory.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Answers every call of Backend, FriendChat, CosmeticManager and SpotifyStatus (/v1/...), the texture files of its
 * catalog (/textures/NAME.png) and the download server's listing (/api/files). Seed content comes from seed.json
 * beside this class. Session times (tokens, presence, rate limits) run on the real clock; days, the advent
 * calendar, expiry dates and timestamps run on a clock the run can set.
 */
public final class BackendServer {
    private static final int HEARTBEAT_SECONDS = 30;
    private static final long TOKEN_MS = 60 * 60_000L;
    private static final int MAX_FRIENDS = 200;
    private static final Pattern RELEASE_JAR = Pattern.compile("melnetra-(\\d+(?:\\.\\d+)*)\\.jar");

    /** An error answer: {"error":{"code","message"}} with an HTTP status. */
    private static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** The answer to an HTTP call made with {@link #as}. */
    public record Reply(int status, JsonElement body) {}

    private static final class Account {
        final UUID uuid;
        final String name;
        int coins;
        boolean cmsAdmin, partner;
        String banReason; // null = not banned
        final List<JsonObject> ledger = new ArrayList<>();
        final Map<String, Instant> owned = new LinkedHashMap<>(); // cosmetic id -> expiry, null = for ever
        final Map<String, String> equipped = new LinkedHashMap<>(); // slot -> cosmetic id
        final Map<String, Integer> offsets = new LinkedHashMap<>();
        final Map<String, Map<String, String>> styles = new LinkedHashMap<>();
        LocalDate lastClaim;
        int streak, bestStreak;
        final Map<String, JsonObject> doors = new HashMap<>(); // "year-day" -> reward
        long lastSeen; // real ms of the last heartbeat, 0 = never or logged out
        boolean wasOnline;
        long changedAt;
        String trackTitle, trackArtist;
        long trackAt;
        final Map<UUID, Instant> friends = new LinkedHashMap<>(), incoming = new LinkedHashMap<>(),
                outgoing = new LinkedHashMap<>();
        final Deque<Long> sent = new ArrayDeque<>(), webLoginTries = new ArrayDeque<>();

        Account(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }

    private record Session(UUID user, long expiresMs) {}

    private static final class Message {
        long id;
        UUID from, to;
        String content;
        Instant sentAt;
        boolean read;
    }

    private static final class WebLogin {
        String ip;
        Instant expires;
        boolean confirmed;
    }

    /** One incoming call: path segments, query, body and the caller's token. */
    private final class Call {
        final String[] seg;
        final Map<String, String> query = new HashMap<>();
        final JsonObject body;
        final String bearer;

        Call(HttpExchange ex) throws IOException {
            URI uri = ex.getRequestURI();
            seg = uri.getRawPath().substring(1).split("/");
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JsonElement parsed = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
                body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                throw new Failure(400, "bad_request", "The request body is not valid JSON");
            }
            String auth = ex.getRequestHeaders().getFirst("authorization");
            bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        }

        /** The logged-in caller: 401 without a valid token, 403 banned when banned. */
        Account me() {
            Session s = bearer == null ? null : sessions.get(bearer);
            if (s == null || System.currentTimeMillis() >= s.expiresMs()) {
                throw new Failure(401, "unauthorized", "Your MelneTra session has expired, please log in again");
            }
            Account a = accounts.get(s.user());
            if (a.banReason != null) throw banned(a);
            expire(a);
            return a;
        }

        String str(String key) {
            JsonElement e = body.get(key);
            return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
        }

        int integer(String key, int fallback) {
            JsonElement e = body.get(key);
            try {
                return e != null && e.isJsonPrimitive() ? e.getAsInt() : fallback;
            } catch (NumberFormatException ex) {
                return fallback;
            }
        }

        List<UUID> uuids(int max) {
            List<UUID> out = new ArrayList<>();
            JsonElement list = body.get("uuids");
            if (list == null || !list.isJsonArray()) return out;
            for (JsonElement e : list.getAsJsonArray()) {
                if (out.size() == max) break;
                try {
                    out.add(UUID.fromString(e.getAsString()));
                } catch (RuntimeException ignored) {
                    // not a uuid: skipped
                }
            }
            return out;
        }
    }

    private record Route(String method, String[] pattern, Function<Call, Object> handler) {}

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final Path files;
    private final JsonObject seed;
    private final List<Route> routes = new ArrayList<>();
    private final Map<UUID, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Long> challenges = new HashMap<>(); // serverId -> real ms issued
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, WebLogin> webLogins = new HashMap<>();
    private final Map<String, byte[]> textures = new HashMap<>();
    private long ledgerIds, messageIds, changeSeq;
    private Clock clock = Clock.systemUTC();
    private HttpServer server;
    private int port;

    /** The service is in maintenance with this message ("" for none) while not null. */
    public volatile String maintenance;
    /** The oldest client version the status asks for, instead of the seed's, while not null. */
    public volatile String minVersion;

    /** @param files the download server's folder, whose jar files /api/files lists (null = none) */
    public BackendServer(Path files) {
        this.files = files;
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("standin/backend/seed.json is not on the classpath");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        route("GET", "api/files", c -> releases());
        route("GET", "textures/*", c -> texture(c.seg[1]));
        route("GET", "v1/status", this::status);
        route("GET", "v1/news", c -> items(sorted("news", "publishedAt", true), c, true));
        route("GET", "v1/news/*", this::article);
        route("GET", "v1/changelogs", c -> items(sorted("changelogs", "releasedAt", false), c, false));
        route("GET", "v1/partners", c -> items(sorted("partners", null, false), c, false));
        route("GET", "v1/cosmetics", c -> obj("items", catalog().stream().map(i -> cosmetic(i, null)).toList()));
        route("POST", "v1/auth/challenge", this::challenge);
        route("POST", "v1/auth/verify", this::verify);
        route("POST", "v1/me/logout", this::logout);
        route("GET", "v1/me", c -> profile(c.me()));
        route("POST", "v1/me/heartbeat", this::heartbeat);
        route("PUT", "v1/me/cosmetics/equipped", this::equip);
        route("PUT", "v1/me/cosmetics/offset", this::offset);
        route("PUT", "v1/me/cosmetics/style", this::style);
        route("POST", "v1/me/web-logins/confirm", this::confirmWebLogin);
        route("GET", "v1/me/daily", c -> daily(c.me()));
        route("POST", "v1/me/daily/claim", this::claim);
        route("GET", "v1/me/wallet", this::wallet);
        route("POST", "v1/me/shop/purchase", this::purchase);
        route("GET", "v1/me/advent", c -> advent(c.me()));
        route("POST", "v1/me/advent/open", this::openDoor);
        route("GET", "v1/me/friends", c -> friends(c.me()));
        route("POST", "v1/me/friends/requests", this::sendRequest);
        route("POST", "v1/me/friends/requests/*/accept", c -> answerRequest(c, true));
        route("POST", "v1/me/friends/requests/*/decline", c -> answerRequest(c, false));
        route("DELETE", "v1/me/friends/requests/*", this::withdrawRequest);
        route("DELETE", "v1/me/friends/*", this::removeFriend);
        route("GET", "v1/me/messages/sync", this::sync);
        route("GET", "v1/me/friends/*/messages", this::history);
        route("POST", "v1/me/friends/*/messages", this::send);
        route("POST", "v1/me/friends/*/messages/read", this::markRead);
        route("PUT", "v1/me/spotify", this::shareTrack);
        route("POST", "v1/spotify/players", this::tracks);
        route("POST", "v1/cosmetics/players/lookup", c -> obj("players", known(c.uuids(100)).map(this::player).toList()));
        route("POST", "v1/cosmetics/players/changes", this::changes);
    }

    private void route(String method, String pattern, Function<Call, Object> handler) {
        routes.add(new Route(method, pattern.split("/"), handler));
    }

    // ------------------------------------------------------------------ life cycle

    /** Listens on 127.0.0.1: any free port the first time, the same port after a stop. */
    public synchronized BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    /** Stops listening (the client then sees the services as unreachable); the state is kept. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        // Outside the lock: stopping waits for a call in progress, which needs the lock.
        if (running != null) running.stop(0);
    }

    /** The base address, e.g. http://127.0.0.1:41234, for -Dmelnetra.backend and -Dmelnetra.download. */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        Object result;
        try {
            synchronized (this) {
                result = dispatch(ex.getRequestMethod(), new Call(ex));
            }
        } catch (Failure f) {
            status = f.status;
            result = obj("error", obj("code", f.code, "message", f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            result = obj("error", obj("code", "internal", "message", "Internal error: " + e));
        }
        byte[] bytes;
        if (result instanceof byte[] png) {
            ex.getResponseHeaders().set("content-type", "image/png");
            bytes = png;
        } else {
            ex.getResponseHeaders().set("content-type", "application/json");
            bytes = gson.toJson(result instanceof JsonElement e ? e : gson.toJsonTree(result)).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Object dispatch(String method, Call c) {
        for (Route r : routes) {
            if (!r.method.equals(method) || r.pattern.length != c.seg.length) continue;
            boolean match = true;
            for (int i = 0; i < r.pattern.length && match; i++) {
                match = r.pattern[i].equals("*") || r.pattern[i].equals(c.seg[i]);
            }
            if (match) return r.handler.apply(c);
        }
        throw new Failure(404, "not_found", "Unknown endpoint: " + method + " /" + String.join("/", c.seg));
    }

    // ------------------------------------------------------------------ operator

    /** Registers a player with the offline UUID of the name (as the game's default session has). */
    public UUID addUser(String name) {
        return addUser(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    /** Registers a player under this UUID; the name then logs in as that UUID. */
    public synchronized UUID addUser(String name, UUID uuid) {
        Account existing = byName(name);
        if (existing != null && !existing.uuid.equals(uuid)) throw new IllegalArgumentException(name + " is registered with another UUID");
        accounts.computeIfAbsent(uuid, id -> new Account(id, name));
        return uuid;
    }

    /** A bearer token of this player (registered if unknown), as a login would give. */
    public synchronized String token(String name) {
        Account a = byName(name);
        UUID id = a != null ? a.uuid : addUser(name);
        String token = HexFormat.of().formatHex(bytes(16));
        sessions.put(token, new Session(id, System.currentTimeMillis() + TOKEN_MS));
        return token;
    }

    /** An HTTP call to this server as that player, e.g. as("Alex", "POST", "/v1/me/friends/requests", "{\"username\":\"Player\"}"). */
    public Reply as(String name, String method, String path, String jsonBody) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url() + path))
                .header("authorization", "Bearer " + token(name))
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody));
        if (jsonBody != null) request.header("content-type", "application/json");
        try (HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()) {
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            String text = response.body();
            return new Reply(response.statusCode(), text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Bans the player from every service; the login answers 403 "Banned: reason". */
    public synchronized void ban(String name, String reason) {
        account(name).banReason = reason == null ? "" : reason;
    }

    public synchronized void unban(String name) {
        account(name).banReason = null;
    }

    /** Every login of the player expires now: its next call with one gets 401. */
    public synchronized void expireSessions(String name) {
        UUID id = account(name).uuid;
        sessions.values().removeIf(s -> s.user().equals(id));
    }

    /** Adds (or with a negative amount takes) coins; reason "admin" or "giveaway", note may be null. */
    public synchronized void grantCoins(String name, int amount, String reason, String note) {
        book(account(name), amount, reason, null, note);
    }

    /** Gives the player a cosmetic, as an admin gift: for {@code days} days, or for ever when days is 0. */
    public synchronized void grantCosmetic(String name, String cosmeticId, int days) {
        Account a = account(name);
        if (item(cosmeticId) == null) throw new IllegalArgumentException("Unknown cosmetic " + cosmeticId);
        a.owned.put(cosmeticId, days > 0 ? now().plus(Duration.ofDays(days)).truncatedTo(ChronoUnit.SECONDS) : null);
    }

    /** A chat message between two friends, sent now by the server's clock without the rate limit (to fill a history). */
    public synchronized void message(String from, String to, String content) {
        Account a = account(from), f = account(to);
        if (!a.friends.containsKey(f.uuid)) throw new IllegalArgumentException(from + " and " + to + " are not friends");
        post(a, f, content);
    }

    /** CMS access (needed to confirm web logins) and the partner mark. */
    public synchronized void setRoles(String name, boolean cmsAdmin, boolean partner) {
        Account a = account(name);
        a.cmsAdmin = cmsAdmin;
        a.partner = partner;
        changed(a);
    }

    /** A code the website would show for a browser at {@code ip}; valid for 10 minutes. */
    public synchronized String createWebLoginCode(String ip) {
        String code = HexFormat.of().withUpperCase().formatHex(bytes(4));
        WebLogin login = new WebLogin();
        login.ip = ip;
        login.expires = now().plus(Duration.ofMinutes(10));
        webLogins.put(code, login);
        return code;
    }

    /** Sets the server's clock to this instant; it runs on from there. */
    public synchronized void setClock(Instant instant) {
        clock = Clock.offset(Clock.systemUTC(), Duration.between(Instant.now(), instant));
    }

    private Account account(String name) {
        Account a = byName(name);
        if (a == null) throw new IllegalArgumentException("Unknown player " + name);
        return a;
    }

    // ------------------------------------------------------------------ content

    private Object releases() {
        JsonArray out = new JsonArray();
        if (files == null || !Files.isDirectory(files)) return out;
        try (Stream<Path> list = Files.list(files)) {
            list.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted().forEach(p -> {
                try {
                    out.add(obj("name", p.getFileName().toString(), "size", Files.size(p)));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** The newest melnetra-VERSION.jar in the download folder, or null. */
    private String latestRelease() {
        String latest = null;
        for (JsonElement e : (JsonArray) releases()) {
            Matcher m = RELEASE_JAR.matcher(e.getAsJsonObject().get("name").getAsString());
            if (m.matches() && (latest == null || newer(m.group(1), latest))) latest = m.group(1);
        }
        return latest;
    }

    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Object status(Call c) {
        refreshPresence();
        String version = c.query.getOrDefault("version", "dev");
        String min = minVersion != null ? minVersion : seed.getAsJsonObject("status").get("minVersion").getAsString();
        String latest = latestRelease();
        if (latest == null || newer(min, latest)) latest = min;
        boolean release = !version.equals("dev");
        long online = accounts.values().stream().filter(this::online).count();
        String message = maintenance == null || maintenance.isEmpty() ? null : maintenance;
        return obj("state", maintenance != null ? "maintenance" : "operational", "maintenance", maintenance != null,
                "message", message, "onlinePlayers", online,
                "components", List.of(obj("id", "api", "name", "API", "state", "operational", "message", null)),
                "client", obj("latestVersion", latest, "minVersion", min, "downloadUrl", url() + "/api/files",
                        "updateAvailable", release && newer(latest, version),
                        "updateRequired", release && newer(min, version)));
    }

    private List<JsonObject> sorted(String list, String dateKey, boolean pinnedFirst) {
        List<JsonObject> out = new ArrayList<>();
        seed.getAsJsonArray(list).forEach(e -> out.add(e.getAsJsonObject()));
        Comparator<JsonObject> order = Comparator.comparing(o -> false);
        if (pinnedFirst) order = Comparator.comparing((JsonObject o) -> !bool(o, "pinned"));
        if (dateKey != null) order = order.thenComparing((JsonObject o) -> o.get(dateKey).getAsString(), Comparator.reverseOrder());
        else order = order.thenComparing((JsonObject o) -> !bool(o, "featured"));
        out.sort(order);
        return out;
    }

    private Object items(List<JsonObject> list, Call c, boolean withoutContent) {
        int limit = Math.max(1, Math.min(100, parse(c.query.getOrDefault("limit", "100"))));
        JsonArray out = new JsonArray();
        for (JsonObject o : list.subList(0, Math.min(limit, list.size()))) {
            JsonObject copy = o.deepCopy();
            if (withoutContent) copy.remove("content");
            out.add(copy);
        }
        return obj("items", out);
    }

    private Object article(Call c) {
        String slug = URLDecoder.decode(c.seg[2], StandardCharsets.UTF_8);
        for (JsonElement e : seed.getAsJsonArray("news")) {
            if (e.getAsJsonObject().get("slug").getAsString().equals(slug)) return e;
        }
        throw new Failure(404, "not_found", "This news post does not exist");
    }

    private List<JsonObject> catalog() {
        List<JsonObject> out = new ArrayList<>();
        seed.getAsJsonArray("cosmetics").forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private JsonObject item(String id) {
        for (JsonObject o : catalog()) {
            if (o.get("id").getAsString().equals(id)) return o;
        }
        return null;
    }

    /** A catalog item as sent: texture paths made absolute, and the owner's expiry when {@code owner} owns it. */
    private JsonObject cosmetic(JsonObject item, Account owner) {
        JsonObject out = item.deepCopy();
        out.add("textureUrl", gson.toJsonTree(textureUrl(item)));
        String id = item.get("id").getAsString();
        Instant expires = owner == null ? null : owner.owned.get(id);
        out.add("expiresAt", gson.toJsonTree(expires == null ? null : iso(expires)));
        return out;
    }

    private String textureUrl(JsonObject item) {
        JsonElement t = item.get("textureUrl");
        if (t == null || t.isJsonNull()) return null;
        String url = t.getAsString();
        return url.startsWith("/") ? url() + url : url;
    }

    private static boolean forSale(JsonObject item) {
        JsonElement p = item.get("price");
        return p != null && p.isJsonPrimitive() && p.getAsJsonPrimitive().isNumber() && p.getAsInt() >= 0 && !bool(item, "defaultOwned");
    }

    /** A PNG drawn from the seed's description: horizontal bands of the given colours. */
    private Object texture(String file) {
        return textures.computeIfAbsent(file, f -> {
            JsonObject spec = f.endsWith(".png") ? seed.getAsJsonObject("textures").getAsJsonObject(f.substring(0, f.length() - 4)) : null;
            if (spec == null) throw new Failure(404, "not_found", "No such texture: " + f);
            int w = spec.get("width").getAsInt(), h = spec.get("height").getAsInt();
            JsonArray colors = spec.getAsJsonArray("colors");
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < h; y++) {
                int rgb = Integer.parseInt(colors.get(y * colors.size() / h).getAsString().substring(1), 16);
                for (int x = 0; x < w; x++) image.setRGB(x, y, 0xFF000000 | rgb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    // ------------------------------------------------------------------ login, profile, presence

    private Object challenge(Call c) {
        String serverId = HexFormat.of().formatHex(bytes(20));
        challenges.put(serverId, System.currentTimeMillis());
        return obj("serverId", serverId);
    }

    private Object verify(Call c) {
        String username = c.str("username");
        Long issued = challenges.remove(c.str("serverId") == null ? "" : c.str("serverId"));
        if (issued == null || System.currentTimeMillis() - issued > 5 * 60_000L) {
            throw new Failure(400, "invalid_challenge", "The login challenge is unknown or expired, please try again");
        }
        if (username == null || username.isBlank()) throw new Failure(400, "bad_request", "A username is required");
        Account a = byName(username);
        if (a == null) a = accounts.get(addUser(username));
        if (a.banReason != null) throw banned(a);
        String token = HexFormat.of().formatHex(bytes(16));
        long expires = System.currentTimeMillis() + TOKEN_MS;
        sessions.put(token, new Session(a.uuid, expires));
        return obj("token", token, "expiresAt", iso(Instant.ofEpochMilli(expires)));
    }

    private Object logout(Call c) {
        Account a = c.me();
        sessions.remove(c.bearer);
        a.lastSeen = 0;
        a.trackTitle = null;
        refreshPresence();
        return new JsonObject();
    }

    private Object heartbeat(Call c) {
        Account a = c.me();
        a.lastSeen = System.currentTimeMillis();
        refreshPresence();
        return obj("nextHeartbeatSeconds", HEARTBEAT_SECONDS, "friendRequests", a.incoming.size(), "coins", a.coins);
    }

    private boolean online(Account a) {
        return a.lastSeen > 0 && System.currentTimeMillis() - a.lastSeen < 2_000L * HEARTBEAT_SECONDS;
    }

    /** Players whose online state flipped since it was last seen count as changed. */
    private void refreshPresence() {
        for (Account a : accounts.values()) {
            boolean on = online(a);
            if (on != a.wasOnline) {
                a.wasOnline = on;
                changed(a);
            }
        }
    }

    private void changed(Account a) {
        a.changedAt = ++changeSeq;
    }

    private Object profile(Account a) {
        JsonObject equipped = new JsonObject();
        a.equipped.forEach((slot, id) -> equipped.add(slot, cosmetic(item(id), a)));
        List<JsonObject> owned = a.owned.keySet().stream().map(id -> cosmetic(item(id), a)).toList();
        return obj("uuid", a.uuid.toString(), "username", a.name, "coins", a.coins, "cmsAdmin", a.cmsAdmin,
                "partner", a.partner, "cosmetics", obj("owned", owned, "equipped", equipped,
                        "offsets", a.offsets, "styles", a.styles));
    }

    /** Drops expired cosmetics and takes them off. */
    private void expire(Account a) {
        Instant now = now();
        a.owned.entrySet().removeIf(e -> e.getValue() != null && !e.getValue().isAfter(now));
        if (a.equipped.values().removeIf(id -> !owns(a, id))) changed(a);
    }

    private boolean owns(Account a, String id) {
        JsonObject item = item(id);
        return item != null && (bool(item, "defaultOwned") || a.owned.containsKey(id));
    }

    private Object equip(Call c) {
        Account a = c.me();
        String slot = c.str("slot"), id = c.str("cosmeticId");
        if (slot == null || slot.isBlank()) throw new Failure(400, "bad_request", "A slot is required");
        if (id == null) {
            if (a.equipped.remove(slot) != null) changed(a);
        } else {
            JsonObject item = item(id);
            if (item == null) throw new Failure(404, "not_found", "This cosmetic does not exist");
            if (!item.get("type").getAsString().equals(slot)) {
                throw new Failure(400, "wrong_slot", item.get("name").getAsString() + " does not fit the " + slot + " slot");
            }
            if (!owns(a, id)) throw new Failure(403, "not_owned", "You do not own " + item.get("name").getAsString());
            a.equipped.put(slot, id);
            changed(a);
        }
        return obj("equipped", ((JsonObject) profile(a)).getAsJsonObject("cosmetics").get("equipped"));
    }

    private Object offset(Call c) {
        Account a = c.me();
        String slot = c.str("slot");
        if (slot == null || slot.isBlank()) throw new Failure(400, "bad_request", "A slot is required");
        int offset = Math.max(-6, Math.min(6, c.integer("offset", 0)));
        if (offset == 0) a.offsets.remove(slot);
        else a.offsets.put(slot, offset);
        changed(a);
        return new JsonObject();
    }

    private Object style(Call c) {
        Account a = c.me();
        String slot = c.str("slot");
        JsonElement style = c.body.get("style");
        if (slot == null || slot.isBlank() || style == null || !style.isJsonObject()) {
            throw new Failure(400, "bad_request", "A slot and a style are required");
        }
        Map<String, String> options = new LinkedHashMap<>(a.styles.getOrDefault(slot, Map.of()));
        for (var e : style.getAsJsonObject().entrySet()) {
            if (e.getValue().isJsonPrimitive()) options.put(e.getKey(), e.getValue().getAsString());
            else options.remove(e.getKey());
        }
        if (options.isEmpty()) a.styles.remove(slot);
        else a.styles.put(slot, options);
        changed(a);
        return new JsonObject();
    }

    private Object confirmWebLogin(Call c) {
        Account a = c.me();
        if (!a.cmsAdmin) throw new Failure(403, "forbidden", "This account has no CMS access");
        if (!allow(a.webLoginTries, 5, 60_000L)) throw new Failure(429, "rate_limited", "Too many attempts, wait a minute");
        String code = c.str("code") == null ? "" : c.str("code").trim().toUpperCase();
        WebLogin login = webLogins.get(code);
        if (login == null || !login.expires.isAfter(now())) throw new Failure(404, "not_found", "Unknown or expired code");
        if (login.confirmed) throw new Failure(409, "already_confirmed", "This code was already confirmed");
        login.confirmed = true;
        return obj("ip", login.ip);
    }

    // ------------------------------------------------------------------ coins, daily, shop

    private void book(Account a, int amount, String reason, String cosmeticId, String note) {
        a.coins += amount;
        a.ledger.add(obj("id", ++ledgerIds, "amount", amount, "balance", a.coins, "reason", reason,
                "cosmeticId", cosmeticId, "note", note, "createdAt", iso(now())));
    }

    private Object wallet(Call c) {
        Account a = c.me();
        List<JsonObject> newestFirst = new ArrayList<>(a.ledger);
        java.util.Collections.reverse(newestFirst);
        return obj("transactions", newestFirst, "coins", a.coins);
    }

    private JsonObject reward(int day) {
        JsonObject d = seed.getAsJsonObject("daily");
        JsonArray base = d.getAsJsonArray("coins");
        int bonus = day % base.size() == 0 ? d.get("weekBonus").getAsInt() : 0;
        return obj("day", day, "coins", base.get((day - 1) % base.size()).getAsInt() + bonus, "bonus", bonus);
    }

    /** The streak still counts while the last claim was today or yesterday. */
    private boolean streakAlive(Account a, LocalDate today) {
        return a.lastClaim != null && !a.lastClaim.isBefore(today.minusDays(1));
    }

    private Object daily(Account a) {
        LocalDate today = LocalDate.ofInstant(now(), ZoneOffset.UTC);
        boolean alive = streakAlive(a, today);
        int next = alive ? a.streak + 1 : 1;
        List<JsonObject> upcoming = new ArrayList<>();
        for (int day = next; day < next + 7; day++) upcoming.add(reward(day));
        return obj("streak", alive ? a.streak : 0, "bestStreak", a.bestStreak, "claimedToday", today.equals(a.lastClaim),
                "next", reward(next), "nextClaimAt", iso(today.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant()),
                "upcoming", upcoming);
    }

    private Object claim(Call c) {
        Account a = c.me();
        LocalDate today = LocalDate.ofInstant(now(), ZoneOffset.UTC);
        if (today.equals(a.lastClaim)) throw new Failure(409, "already_claimed", "You already claimed today's reward, come back tomorrow");
        a.streak = streakAlive(a, today) ? a.streak + 1 : 1;
        a.bestStreak = Math.max(a.bestStreak, a.streak);
        a.lastClaim = today;
        JsonObject reward = reward(a.streak);
        book(a, reward.get("coins").getAsInt(), "daily", null, "Day " + a.streak);
        return obj("status", daily(a), "coins", a.coins, "reward", reward);
    }

    private Object purchase(Call c) {
        Account a = c.me();
        JsonObject item = item(c.str("cosmeticId") == null ? "" : c.str("cosmeticId"));
        if (item == null) throw new Failure(404, "not_found", "This cosmetic does not exist");
        String id = item.get("id").getAsString(), name = item.get("name").getAsString();
        if (!forSale(item)) throw new Failure(409, "not_for_sale", name + " is not for sale");
        boolean renewal = a.owned.containsKey(id);
        if (renewal && a.owned.get(id) == null) throw new Failure(409, "owned_forever", "You already own " + name + " for ever");
        int price = item.get("price").getAsInt();
        if (a.coins < price) {
            throw new Failure(402, "insufficient_coins", "Not enough EyCoins: " + name + " costs " + price + ", you have " + a.coins);
        }
        int days = item.has("durationDays") && item.get("durationDays").getAsInt() > 0 ? item.get("durationDays").getAsInt() : 30;
        Instant from = renewal && a.owned.get(id).isAfter(now()) ? a.owned.get(id) : now();
        a.owned.put(id, from.plus(Duration.ofDays(days)).truncatedTo(ChronoUnit.SECONDS));
        book(a, -price, renewal ? "renewal" : "purchase", id, null);
        return obj("coins", a.coins, "renewed", renewal);
    }

    // ------------------------------------------------------------------ advent

    private Object advent(Account a) {
        Instant now = now();
        LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
        LocalDate start = LocalDate.of(today.getYear(), 12, 1);
        String phase = today.isBefore(start) ? "before" : today.getDayOfMonth() <= 24 ? "running" : "after";
        int dom = phase.equals("before") ? 0 : today.getDayOfMonth();
        List<JsonObject> doors = new ArrayList<>();
        int opened = 0;
        for (int day = 1; day <= 24; day++) {
            JsonObject reward = a.doors.get(today.getYear() + "-" + day);
            String state;
            if (reward != null) {
                state = "opened";
                opened++;
            } else if (phase.equals("running") && day == dom) state = "today";
            else if (!phase.equals("before") && day < dom) state = "missed";
            else state = "locked";
            JsonObject door = obj("day", day, "state", state);
            if (reward != null) door.add("reward", reward);
            doors.add(door);
        }
        Instant startsAt = start.atStartOfDay(ZoneOffset.UTC).toInstant();
        Instant nextDoor = phase.equals("before") ? startsAt
                : phase.equals("running") && dom < 24 ? today.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant() : null;
        return obj("year", today.getYear(), "phase", phase, "startsAt", iso(startsAt),
                "nextDoorAt", nextDoor == null ? null : iso(nextDoor), "opened", opened, "doors", doors);
    }

    private Object openDoor(Call c) {
        Account a = c.me();
        LocalDate today = LocalDate.ofInstant(now(), ZoneOffset.UTC);
        if (today.getMonthValue() != 12 || today.getDayOfMonth() > 24) {
            throw new Failure(409, "advent_closed", today.getMonthValue() != 12
                    ? "The advent calendar opens on 1 December" : "The advent calendar is over for this year");
        }
        int day = c.integer("day", 0), dom = today.getDayOfMonth();
        if (day < 1 || day > 24) throw new Failure(400, "bad_day", "There is no door " + day);
        String key = today.getYear() + "-" + day;
        if (a.doors.containsKey(key)) throw new Failure(409, "already_opened", "You already opened this door");
        if (day > dom) throw new Failure(409, "door_locked", "This door opens on " + day + " December");
        if (day < dom) throw new Failure(409, "door_missed", "This door can't be opened any more");

        JsonObject prize = seed.getAsJsonObject("advent").getAsJsonArray("doors").get(day - 1).getAsJsonObject();
        int coins = prize.has("coins") ? prize.get("coins").getAsInt() : 0;
        int days = prize.has("cosmeticDays") ? prize.get("cosmeticDays").getAsInt() : 0;
        JsonObject cosmetic = null;
        boolean duplicate = false;
        if (prize.has("cosmetic")) {
            JsonObject item = item(prize.get("cosmetic").getAsString());
            String id = item.get("id").getAsString();
            cosmetic = obj("id", id, "name", item.get("name").getAsString(), "rarity", item.get("rarity").getAsString());
            duplicate = owns(a, id);
            if (duplicate) coins += seed.getAsJsonObject("advent").get("duplicateCoins").getAsInt();
            else a.owned.put(id, days > 0 ? now().plus(Duration.ofDays(days)).truncatedTo(ChronoUnit.SECONDS) : null);
        }
        if (coins > 0) book(a, coins, "advent", cosmetic == null ? null : cosmetic.get("id").getAsString(), "Door " + day);
        JsonObject reward = obj("coins", coins, "cosmetic", cosmetic, "cosmeticDays", days, "duplicate", duplicate);
        a.doors.put(key, reward);
        return obj("calendar", advent(a), "reward", reward, "coins", a.coins);
    }

    // ------------------------------------------------------------------ friends

    private JsonObject friend(UUID id, Instant since) {
        Account f = accounts.get(id);
        return obj("uuid", id.toString(), "username", f.name, "online", online(f), "since", iso(since));
    }

    private List<JsonObject> friendList(Map<UUID, Instant> map) {
        return map.entrySet().stream().map(e -> friend(e.getKey(), e.getValue()))
                .sorted(Comparator.comparing(o -> o.get("username").getAsString().toLowerCase())).toList();
    }

    private Object friends(Account a) {
        refreshPresence();
        return obj("friends", friendList(a.friends), "incoming", friendList(a.incoming), "outgoing", friendList(a.outgoing),
                "limits", obj("maxFriends", MAX_FRIENDS));
    }

    private Object sendRequest(Call c) {
        Account a = c.me();
        String name = c.str("username") == null ? "" : c.str("username").trim();
        if (name.isEmpty()) throw new Failure(400, "bad_request", "Enter a player name");
        Account to = byName(name);
        if (to == null) throw new Failure(404, "unknown_player", "No MelneTra player is called " + name);
        if (to == a) throw new Failure(400, "self", "You cannot add yourself as a friend");
        if (a.friends.containsKey(to.uuid)) throw new Failure(409, "already_friends", to.name + " is already your friend");
        if (a.outgoing.containsKey(to.uuid)) throw new Failure(409, "already_requested", "You already sent " + to.name + " a friend request");
        if (a.friends.size() >= MAX_FRIENDS) throw new Failure(409, "friend_limit", "Your friend list is full (" + MAX_FRIENDS + " friends)");
        if (to.friends.size() >= MAX_FRIENDS) throw new Failure(409, "friend_limit", to.name + "'s friend list is full");
        JsonObject player = obj("uuid", to.uuid.toString(), "username", to.name);
        if (a.incoming.containsKey(to.uuid)) {
            befriend(a, to);
            return obj("status", "accepted", "player", player);
        }
        Instant now = now();
        a.outgoing.put(to.uuid, now);
        to.incoming.put(a.uuid, now);
        return obj("status", "pending", "player", player);
    }

    private void befriend(Account a, Account b) {
        a.incoming.remove(b.uuid);
        a.outgoing.remove(b.uuid);
        b.incoming.remove(a.uuid);
        b.outgoing.remove(a.uuid);
        Instant now = now();
        a.friends.put(b.uuid, now);
        b.friends.put(a.uuid, now);
    }

    private Account other(Call c, int segment) {
        try {
            Account a = accounts.get(UUID.fromString(c.seg[segment]));
            if (a != null) return a;
        } catch (IllegalArgumentException ignored) {
            // not a uuid
        }
        throw new Failure(404, "unknown_player", "This player is unknown");
    }

    private Object answerRequest(Call c, boolean accept) {
        Account a = c.me(), from = other(c, 4);
        if (!a.incoming.containsKey(from.uuid)) throw new Failure(404, "no_request", "There is no friend request from " + from.name);
        if (accept) {
            if (a.friends.size() >= MAX_FRIENDS) throw new Failure(409, "friend_limit", "Your friend list is full (" + MAX_FRIENDS + " friends)");
            befriend(a, from);
        } else {
            a.incoming.remove(from.uuid);
            from.outgoing.remove(a.uuid);
        }
        return new JsonObject();
    }

    private Object withdrawRequest(Call c) {
        Account a = c.me(), to = other(c, 4);
        if (a.outgoing.remove(to.uuid) == null) throw new Failure(404, "no_request", "You have no open request to " + to.name);
        to.incoming.remove(a.uuid);
        return new JsonObject();
    }

    private Object removeFriend(Call c) {
        Account a = c.me(), f = other(c, 3);
        if (a.friends.remove(f.uuid) == null) throw new Failure(404, "not_friends", f.name + " is not your friend");
        f.friends.remove(a.uuid);
        return new JsonObject();
    }

    // ------------------------------------------------------------------ chat

    private JsonObject message(Message m) {
        return obj("id", m.id, "from", m.from.toString(), "to", m.to.toString(), "content", m.content,
                "sentAt", iso(m.sentAt), "read", m.read);
    }

    private Object sync(Call c) {
        Account a = c.me();
        JsonObject unread = new JsonObject();
        for (UUID f : a.friends.keySet()) {
            long n = messages.stream().filter(m -> m.to.equals(a.uuid) && m.from.equals(f) && !m.read).count();
            if (n > 0) unread.addProperty(f.toString(), n);
        }
        if (!c.query.containsKey("after")) {
            return obj("messages", List.of(), "unread", unread, "lastId", messageIds, "hasMore", false);
        }
        long after = Long.parseLong(c.query.get("after"));
        List<Message> mine = messages.stream()
                .filter(m -> m.id > after && (m.from.equals(a.uuid) || m.to.equals(a.uuid))).toList();
        List<Message> page = mine.subList(0, Math.min(100, mine.size()));
        return obj("messages", page.stream().map(this::message).toList(), "unread", unread,
                "lastId", page.isEmpty() ? after : page.get(page.size() - 1).id, "hasMore", mine.size() > page.size());
    }

    private Account chatPartner(Call c, Account a, String message) {
        Account f = other(c, 3);
        if (!a.friends.containsKey(f.uuid)) throw new Failure(403, "not_friends", message);
        return f;
    }

    private Object history(Call c) {
        Account a = c.me(), f = chatPartner(c, a, "You are no longer friends with this player");
        int limit = Math.max(1, Math.min(100, parse(c.query.getOrDefault("limit", "50"))));
        long before = c.query.containsKey("before") ? Long.parseLong(c.query.get("before")) : Long.MAX_VALUE;
        List<Message> older = messages.stream().filter(m -> m.id < before
                && (m.from.equals(a.uuid) && m.to.equals(f.uuid) || m.from.equals(f.uuid) && m.to.equals(a.uuid))).toList();
        List<Message> page = older.subList(Math.max(0, older.size() - limit), older.size());
        return obj("messages", page.stream().map(this::message).toList(), "hasMore", older.size() > page.size());
    }

    private Object send(Call c) {
        Account a = c.me(), f = chatPartner(c, a, "You can only chat with your friends");
        String content = c.str("content") == null ? "" : c.str("content").strip();
        if (content.isEmpty()) throw new Failure(400, "empty", "The message is empty");
        if (content.length() > 256) throw new Failure(400, "too_long", "Messages can be at most 256 characters long");
        if (!allow(a.sent, 5, 5_000L)) throw new Failure(429, "rate_limited", "Slow down a little");
        return obj("message", message(post(a, f, content)));
    }

    private Message post(Account from, Account to, String content) {
        Message m = new Message();
        m.id = ++messageIds;
        m.from = from.uuid;
        m.to = to.uuid;
        m.content = content;
        m.sentAt = now().truncatedTo(ChronoUnit.SECONDS);
        messages.add(m);
        return m;
    }

    private Object markRead(Call c) {
        Account a = c.me(), f = other(c, 3);
        messages.stream().filter(m -> m.from.equals(f.uuid) && m.to.equals(a.uuid)).forEach(m -> m.read = true);
        return new JsonObject();
    }

    /** At most {@code max} events per {@code windowMs} (real time); records the event when allowed. */
    private static boolean allow(Deque<Long> times, int max, long windowMs) {
        long now = System.currentTimeMillis();
        while (!times.isEmpty() && now - times.peekFirst() > windowMs) times.pollFirst();
        if (times.size() >= max) return false;
        times.addLast(now);
        return true;
    }

    // ------------------------------------------------------------------ spotify, other players' cosmetics

    private Object shareTrack(Call c) {
        Account a = c.me();
        JsonElement track = c.body.get("track");
        if (track == null || !track.isJsonObject()) {
            a.trackTitle = null;
        } else {
            JsonObject t = track.getAsJsonObject();
            String title = t.has("title") && t.get("title").isJsonPrimitive() ? t.get("title").getAsString().trim() : "";
            if (title.isEmpty()) throw new Failure(400, "bad_request", "A track needs a title");
            a.trackTitle = title;
            a.trackArtist = t.has("artist") && t.get("artist").isJsonPrimitive() ? t.get("artist").getAsString().trim() : "";
            a.trackAt = System.currentTimeMillis();
        }
        return new JsonObject();
    }

    private Object tracks(Call c) {
        long now = System.currentTimeMillis();
        return obj("players", known(c.uuids(100))
                .filter(a -> a.trackTitle != null && now - a.trackAt < 90_000L)
                .map(a -> obj("uuid", a.uuid.toString(), "title", a.trackTitle, "artist", a.trackArtist)).toList());
    }

    private Stream<Account> known(List<UUID> uuids) {
        return uuids.stream().map(accounts::get).filter(a -> a != null);
    }

    /** What others see of a player: presence, roles and the worn cosmetics. */
    private JsonObject player(Account a) {
        expire(a);
        JsonObject cosmetics = new JsonObject();
        a.equipped.forEach((slot, id) -> cosmetics.add(slot, obj("id", id, "textureUrl", textureUrl(item(id)),
                "offset", a.offsets.getOrDefault(slot, 0), "style", a.styles.getOrDefault(slot, Map.of()))));
        return obj("uuid", a.uuid.toString(), "online", online(a), "admin", a.cmsAdmin, "partner", a.partner,
                "cosmetics", cosmetics);
    }

    private Object changes(Call c) {
        refreshPresence();
        accounts.values().forEach(this::expire);
        JsonElement since = c.body.get("since");
        if (since == null || !since.isJsonPrimitive()) return obj("cursor", changeSeq, "changed", List.of(), "players", List.of());
        long cursor = since.getAsLong();
        List<Account> changed = known(c.uuids(200)).filter(a -> a.changedAt > cursor).toList();
        return obj("cursor", changeSeq, "changed", changed.stream().map(a -> a.uuid.toString()).toList(),
                "players", changed.stream().map(this::player).toList());
    }

    // ------------------------------------------------------------------ helpers

    private Account byName(String name) {
        for (Account a : accounts.values()) {
            if (a.name.equalsIgnoreCase(name)) return a;
        }
        return null;
    }

    private static Failure banned(Account a) {
        return new Failure(403, "banned", "Banned: " + a.banReason);
    }

    private Instant now() {
        return clock.instant();
    }

    private static String iso(Instant t) {
        return t.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    /** A JSON object from key, value pairs (values through Gson, nulls kept). */
    private JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement e ? e : gson.toJsonTree(v));
        }
        return o;
    }
}
