// Stand-in for the Microsoft, Xbox and game sign-in services (stubs/standin): the seven calls MicrosoftAuth makes.
package standin.auth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves one base address (run with -Dmelnetra.auth=base()) and routes by path. Every token is random and only
 * the next step accepts it: device code or refresh token -> access token -> Xbox token -> XSTS token + user hash
 * -> game token -> profile. A used refresh token is replaced by the new one.
 */
public final class SignInServer implements AutoCloseable {

    /** A Microsoft account; uuid is the game profile id (32 hex), ownsGame false gives 404 on the profile. */
    public record Account(String name, String uuid, boolean ownsGame, String xuid, String userHash) {}

    /** A device code the run approves (or that approves itself after some polls). */
    public static final class DeviceCode {
        public final String deviceCode = random(), userCode = random().substring(0, 8).toUpperCase();
        public volatile Account approved;
        public int polls;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    /** Polling interval reported with a device code, in seconds. */
    public volatile int interval = 1;
    public final Map<String, DeviceCode> deviceCodes = new ConcurrentHashMap<>();
    private final Map<String, Account> refreshTokens = new ConcurrentHashMap<>(), msTokens = new ConcurrentHashMap<>(),
            xblTokens = new ConcurrentHashMap<>(), xstsTokens = new ConcurrentHashMap<>(),
            mcTokens = new ConcurrentHashMap<>();
    private volatile Account autoAccount;
    private volatile int autoPolls;

    public SignInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static Account account(String name, String uuid, boolean ownsGame) {
        return new Account(name, uuid.replace("-", ""), ownsGame, Long.toString(RANDOM.nextLong(1L << 52)), random());
    }

    /** A refresh token for an account signed in earlier (e.g. for the secrets file or the launcher). */
    public String refreshToken(Account account) {
        return issue(refreshTokens, account);
    }

    /** The user confirms the code in the browser as this account. */
    public void approve(String userCode, Account account) {
        deviceCodes.values().stream().filter(c -> c.userCode.equals(userCode)).forEach(c -> c.approved = account);
    }

    /** Device codes issued from now on are approved as this account on their polls-th poll. */
    public void approveAfter(Account account, int polls) {
        autoPolls = polls;
        autoAccount = account;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject out = new JsonObject();
        int status = switch (ex.getRequestURI().getPath()) {
            case "/consumers/oauth2/v2.0/devicecode" -> deviceCode(out);
            case "/consumers/oauth2/v2.0/token" -> token(form(body), out);
            case "/user/authenticate" -> xbox(json(body), out);
            case "/xsts/authorize" -> xsts(json(body), out);
            case "/authentication/login_with_xbox" -> login(json(body), out);
            case "/minecraft/profile" -> profile(ex.getRequestHeaders().getFirst("Authorization"), out);
            default -> 404;
        };
        byte[] data = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    private int deviceCode(JsonObject out) {
        DeviceCode code = new DeviceCode();
        deviceCodes.put(code.deviceCode, code);
        out.addProperty("device_code", code.deviceCode);
        out.addProperty("user_code", code.userCode);
        out.addProperty("verification_uri", base() + "/link");
        out.addProperty("expires_in", 900);
        out.addProperty("interval", interval);
        return 200;
    }

    /**
     * Only grant_type, refresh_token and device_code are read; client_id and scope are ignored,
     * unlike the Microsoft token endpoint, which requires a client_id.
     */
    private int token(Map<String, String> form, JsonObject out) {
        Account account;
        if ("refresh_token".equals(form.get("grant_type"))) {
            account = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (account == null) return error(out, "invalid_grant");
        } else {
            DeviceCode code = deviceCodes.get(String.valueOf(form.get("device_code")));
            // Codes never expire by time here, whatever expires_in reports; only an unknown or
            // already redeemed code gives expired_token, whereas the real service also rejects a
            // code once expires_in has passed.
            if (code == null) return error(out, "expired_token");
            code.polls++;
            if (code.approved == null && autoAccount != null && code.polls >= autoPolls) code.approved = autoAccount;
            if (code.approved == null) return error(out, "authorization_pending");
            deviceCodes.remove(code.deviceCode);
            account = code.approved;
        }
        out.addProperty("access_token", issue(msTokens, account));
        out.addProperty("refresh_token", issue(refreshTokens, account));
        return 200;
    }

    private int xbox(JsonObject in, JsonObject out) {
        Account account = msTokens.get(str(in, "Properties", "RpsTicket").replaceFirst("^d=", ""));
        if (account == null) return 401;
        out.addProperty("Token", issue(xblTokens, account));
        return 200;
    }

    private int xsts(JsonObject in, JsonObject out) {
        Account account = xblTokens.get(in.getAsJsonObject("Properties").getAsJsonArray("UserTokens").get(0).getAsString());
        if (account == null) return 401;
        out.addProperty("Token", issue(xstsTokens, account));
        JsonObject claim = new JsonObject();
        claim.addProperty("uhs", account.userHash());
        claim.addProperty("xid", account.xuid());
        JsonArray xui = new JsonArray();
        xui.add(claim);
        JsonObject claims = new JsonObject();
        claims.add("xui", xui);
        out.add("DisplayClaims", claims);
        return 200;
    }

    private int login(JsonObject in, JsonObject out) {
        // "XBL3.0 x=<uhs>;<xsts token>"
        String identity = str(in, "identityToken");
        int semicolon = identity.indexOf(';');
        Account account = semicolon < 0 ? null : xstsTokens.get(identity.substring(semicolon + 1));
        if (account == null || !identity.equals("XBL3.0 x=" + account.userHash() + identity.substring(semicolon))) {
            return 401;
        }
        out.addProperty("access_token", issue(mcTokens, account));
        // The game token is never expired in this stub, though expires_in is reported; the real
        // service stops accepting it after that many seconds.
        out.addProperty("expires_in", 86400);
        return 200;
    }

    private int profile(String authorization, JsonObject out) {
        Account account = authorization == null ? null : mcTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (account == null) return 401;
        if (!account.ownsGame()) return 404;
        out.addProperty("id", account.uuid());
        out.addProperty("name", account.name());
        return 200;
    }

    private static int error(JsonObject out, String error) {
        out.addProperty("error", error);
        return 400;
    }

    private static String issue(Map<String, Account> tokens, Account account) {
        String token = random();
        tokens.put(token, account);
        return token;
    }

    private static String random() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JsonObject json(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** The string at a path of object keys, or "" when it is missing. */
    private static String str(JsonObject o, String... path) {
        JsonElement el = o;
        for (String key : path) el = el != null && el.isJsonObject() ? el.getAsJsonObject().get(key) : null;
        return el != null && el.isJsonPrimitive() ? el.getAsString() : "";
    }
}
