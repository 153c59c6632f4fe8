/*
 * Signs a user in with a Microsoft account and turns that sign-in into a Minecraft session over
 * HTTP. The caller first gets a device code and shows its user code and URI; pollDeviceCode then
 * blocks until the token endpoint returns an access and refresh token, and refresh can later
 * replace this step. minecraftLogin chains four requests: Xbox Live user token, XSTS token with
 * user hash, Minecraft access token, then profile. Each step feeds the next. All requests pass
 * through send, which applies an optional base-URL override and turns network errors and
 * interrupts into AuthException with a user-facing message. Responses that aren't JSON objects
 * parse to empty objects.
 */
package de.melnetra.account;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Microsoft account auth via device-code flow: the user confirms the code on Microsoft's site
 * and this class polls until done, then logs in through Xbox Live to Minecraft.
 */
public final class MicrosoftAuth {

    /**
     * Sent as client_id in the device-code, poll and refresh requests.
     */
    public static final String CLIENT_ID = "<microsoft-client-id>";
    /**
     * offline_access is the scope that makes the token endpoint also return a refresh token.
     */
    private static final String SCOPE = "XboxLive.signin offline_access";

    private static final String DEVICE_URL =
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode";
    private static final String TOKEN_URL =
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/token";
    private static final String XBL_URL = "https://user.auth.xboxlive.com/user/authenticate";
    private static final String XSTS_URL = "https://xsts.auth.xboxlive.com/xsts/authorize";
    private static final String MC_LOGIN_URL =
            "https://api.minecraftservices.com/authentication/login_with_xbox";
    private static final String MC_PROFILE_URL =
            "https://api.minecraftservices.com/minecraft/profile";

    /**
     * One client is shared by all requests. It has a 10 s connect timeout, and each request adds
     * its own 15 s overall timeout.
     */
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** A login failure carrying a user-facing message. */
    public static final class AuthException extends Exception {
        public AuthException(String message) { super(message); }
    }

    /**
     * expiresIn and interval are in seconds.
     */
    public record DeviceCode(String deviceCode, String userCode, String verificationUri,
                             int expiresIn, int interval) {}

    public record MsToken(String accessToken, String refreshToken) {}

    /**
     * expiresIn is in seconds, taken from the Minecraft login response, with 86400 as the default.
     */
    public record McSession(String accessToken, long expiresIn, String uuid, String name, String xuid) {}

    private MicrosoftAuth() {}

    /**
     * A non-200 reply throws. A missing expires_in defaults to 900 s and a missing interval to 5
     * s; missing string fields become null instead of failing here.
     */
    public static DeviceCode startDeviceCode() throws AuthException {
        JsonObject o = form(DEVICE_URL,
                Map.of("client_id", CLIENT_ID, "scope", SCOPE),
                "Could not start the Microsoft login.");
        return new DeviceCode(
                str(o, "device_code"),
                str(o, "user_code"),
                str(o, "verification_uri"),
                o.has("expires_in") ? o.get("expires_in").getAsInt() : 900,
                o.has("interval") ? o.get("interval").getAsInt() : 5);
    }

    /** Polls until Microsoft issues a token, the code expires, or {@code cancelled} returns true. */
    public static MsToken pollDeviceCode(DeviceCode code, BooleanSupplier cancelled)
            throws AuthException, InterruptedException {
        // Example: expiresIn 900 puts the deadline 900000 ms after the call.
        long deadline = System.currentTimeMillis() + code.expiresIn() * 1000L;
        // A floor of 1 s means a zero or negative interval from the server still waits one second
        // between polls.
        long interval = Math.max(1, code.interval()) * 1000L;
        while (System.currentTimeMillis() < deadline) {
            // Sleeps before the first request, so the first poll comes one interval after start.
            // An interrupt during the sleep propagates as InterruptedException.
            Thread.sleep(interval);
            // Checked only after each sleep, so a cancel takes effect within one interval.
            if (cancelled.getAsBoolean()) throw new AuthException("Login cancelled.");

            HttpResponse<String> resp = post(TOKEN_URL, formBody(Map.of(
                    "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                    "client_id", CLIENT_ID,
                    "device_code", code.deviceCode())), "application/x-www-form-urlencoded");
            // Parsed before the status check, because a non-200 body carries the "error" code that
            // the switch needs.
            JsonObject body = parse(resp.body());

            if (resp.statusCode() == 200) {
                return new MsToken(str(body, "access_token"), str(body, "refresh_token"));
            }

            String error = str(body, "error");
            switch (error == null ? "" : error) {
                case "authorization_pending" -> { /* keep polling */ }
                // The slow_down step adds 5 s and never removes it, so the interval grows 5 s, 10
                // s, 15 s and so on.
                case "slow_down" -> interval += 5000;
                case "authorization_declined" -> throw new AuthException("The login was declined.");
                case "expired_token" -> throw new AuthException("The code has expired. Please try again.");
                // A body with no error field reaches here as "" and produces the message "(null)".
                default -> throw new AuthException("Microsoft login failed (" + error + ").");
            }
        }
        // Reached when the deadline passes while the server still answers authorization_pending.
        throw new AuthException("The code has expired. Please try again.");
    }

    /** Exchanges a stored refresh token for a fresh access/refresh pair. */
    public static MsToken refresh(String refreshToken) throws AuthException {
        // Any non-200 reply, e.g. a revoked refresh token, maps to the sign-in-again message. A
        // missing refresh_token in the reply gives a null refreshToken.
        JsonObject o = form(TOKEN_URL, Map.of(
                "grant_type", "refresh_token",
                "client_id", CLIENT_ID,
                "refresh_token", refreshToken,
                "scope", SCOPE), "Your Microsoft login has expired. Please sign in again.");
        return new MsToken(str(o, "access_token"), str(o, "refresh_token"));
    }

    /** Full chain: Xbox Live -> XSTS -> Minecraft token -> profile. */
    public static McSession minecraftLogin(String msAccessToken) throws AuthException {
        // 1. Xbox Live.
        JsonObject xblBody = new JsonObject();
        JsonObject xblProps = new JsonObject();
        xblProps.addProperty("AuthMethod", "RPS");
        xblProps.addProperty("SiteName", "user.auth.xboxlive.com");
        // The Microsoft access token is passed with a "d=" prefix inside RpsTicket.
        xblProps.addProperty("RpsTicket", "d=" + msAccessToken);
        xblBody.add("Properties", xblProps);
        xblBody.addProperty("RelyingParty", "http://auth.xboxlive.com");
        xblBody.addProperty("TokenType", "JWT");
        HttpResponse<String> xblResp = postJson(XBL_URL, xblBody, null);
        // The body is parsed only after a 200, so error details from Xbox Live are not read.
        if (xblResp.statusCode() != 200) {
            throw new AuthException("Xbox Live login failed.");
        }
        JsonObject xbl = parse(xblResp.body());
        String xblToken = str(xbl, "Token");
        if (xblToken == null) throw new AuthException("Xbox Live sent no token.");

        // 2. XSTS.
        JsonObject xstsBody = new JsonObject();
        JsonObject xstsProps = new JsonObject();
        xstsProps.addProperty("SandboxId", "RETAIL");
        JsonArray userTokens = new JsonArray();
        userTokens.add(xblToken);
        xstsProps.add("UserTokens", userTokens);
        xstsBody.add("Properties", xstsProps);
        xstsBody.addProperty("RelyingParty", "rp://api.minecraftservices.com/");
        xstsBody.addProperty("TokenType", "JWT");
        HttpResponse<String> xstsResp = postJson(XSTS_URL, xstsBody, null);

        JsonObject xsts = parse(xstsResp.body());
        // The body is parsed before the status check so a 401 can carry XErr. A missing XErr
        // counts as 0, which maps to the generic message.
        if (xstsResp.statusCode() == 401) {
            // Read as a long because the codes compared in xerrMessage exceed the int range.
            long xerr = xsts.has("XErr") ? xsts.get("XErr").getAsLong() : 0;
            throw new AuthException(xerrMessage(xerr));
        }
        if (xstsResp.statusCode() != 200) {
            throw new AuthException("Xbox Live login failed.");
        }
        String xstsToken = str(xsts, "Token");
        JsonObject claim;
        try {
            // A missing DisplayClaims, a missing xui, an empty array or a non-object first element
            // each throws a RuntimeException, caught here and turned into one message.
            JsonArray xui = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui");
            claim = xui.get(0).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new AuthException("XSTS sent no user hash.");
        }
        String uhs = str(claim, "uhs");
        if (xstsToken == null || uhs == null) {
            throw new AuthException("XSTS sent no token.");
        }
        // May be null; McSession and Account both accept a null xuid.
        String xuid = str(claim, "xid");

        // 3. Minecraft access token.
        JsonObject mcBody = new JsonObject();
        // Combines the user hash and XSTS token, e.g. uhs "123" and token "abc" give "XBL3.0
        // x=123;abc".
        mcBody.addProperty("identityToken", "XBL3.0 x=" + uhs + ";" + xstsToken);
        HttpResponse<String> mcResp = postJson(MC_LOGIN_URL, mcBody, null);
        // A 403 gets its own message; every other non-200 status falls to the generic one below.
        if (mcResp.statusCode() == 403) {
            throw new AuthException(
                    "Minecraft refused the MelneTra login app (it must be approved by Mojang first).");
        }
        if (mcResp.statusCode() != 200) {
            throw new AuthException("Minecraft login failed.");
        }
        JsonObject mc = parse(mcResp.body());
        String accessToken = str(mc, "access_token");
        if (accessToken == null) throw new AuthException("Minecraft sent no token.");
        // Defaults to 86400 s, one day, when the reply omits expires_in.
        long expiresIn = mc.has("expires_in") ? mc.get("expires_in").getAsLong() : 86_400;

        // 4. Profile (also confirms game ownership).
        HttpResponse<String> profResp = send(HttpRequest.newBuilder(URI.create(MC_PROFILE_URL))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + accessToken)
                .GET().build());
        // A 404 from the profile endpoint is taken to mean the account has no Java Edition
        // profile.
        if (profResp.statusCode() == 404) {
            throw new AuthException("This Microsoft account does not own Minecraft: Java Edition.");
        }
        if (profResp.statusCode() != 200) {
            throw new AuthException("Could not load the Minecraft profile.");
        }
        JsonObject profile = parse(profResp.body());
        String uuid = str(profile, "id");
        String name = str(profile, "name");
        if (uuid == null || name == null) throw new AuthException("Invalid Minecraft profile.");

        return new McSession(accessToken, expiresIn, uuid, name, xuid);
    }

    /** Maps a known XSTS XErr code to a readable message, falling back to a generic one. */
    private static String xerrMessage(long xerr) {
        // Each known code maps to its own message; any other value, including 0 for a missing
        // XErr, gets the generic text.
        if (xerr == 2148916233L) {
            return "This Microsoft account has no Xbox profile. Create one at xbox.com and try again.";
        }
        if (xerr == 2148916235L) {
            return "Xbox Live is not available in your country.";
        }
        if (xerr == 2148916236L || xerr == 2148916237L) {
            return "This account needs adult verification on xbox.com.";
        }
        if (xerr == 2148916238L) {
            return "This is a child account. An adult must add it to a Microsoft family first.";
        }
        return "Xbox Live refused the login.";
    }

    /**
     * Posts the params URL-encoded and throws the caller's message on any non-200, without reading
     * the error body.
     */
    private static JsonObject form(String url, Map<String, String> params, String msg)
            throws AuthException {
        HttpResponse<String> resp = post(url, formBody(params), "application/x-www-form-urlencoded");
        if (resp.statusCode() != 200) throw new AuthException(msg);
        return parse(resp.body());
    }

    /**
     * URLEncoder turns spaces into '+', e.g. the scope becomes "XboxLive.signin+offline_access".
     * Map.of iterates in no fixed order, which form encoding tolerates.
     */
    private static String formBody(Map<String, String> params) {
        return params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /**
     * Serializes the body compactly with toString() and posts it as application/json.
     */
    private static HttpResponse<String> postJson(String url, JsonObject body, String ignored)
            throws AuthException {
        return post(url, body.toString(), "application/json");
    }

    /**
     * Every POST asks for JSON and carries a 15 s timeout.
     */
    private static HttpResponse<String> post(String url, String body, String contentType)
            throws AuthException {
        return send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", contentType)
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build());
    }

    private static HttpResponse<String> send(HttpRequest request) throws AuthException {
        // Applying the override here means every request, the profile GET included, follows it.
        // The error message below names the host of the possibly redirected URI.
        request = redirect(request);
        try {
            return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new AuthException("No connection to " + request.uri().getHost() + ".");
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into an AuthException, so
            // callers up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new AuthException("Login cancelled.");
        }
    }

    /**
     * With the melnetra.auth system property set (trimmed, blank ignored, trailing slashes
     * stripped), the request goes to that base with its own path, e.g. to a local stand-in.
     */
    private static HttpRequest redirect(HttpRequest request) {
        String base = System.getProperty("melnetra.auth");
        if (base == null || base.isBlank()) return request;
        base = base.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return HttpRequest.newBuilder(request, (name, value) -> true)
                .uri(URI.create(base + request.uri().getRawPath())).build();
    }

    // ── Small safe JSON accessors (tolerate non-JSON error bodies) ──

    private static JsonObject parse(String text) {
        try {
            // A null body is treated as "". Anything that isn't a JSON object, or fails to parse,
            // yields an empty object, so the str lookups that follow return null.
            JsonElement el = JsonParser.parseString(text == null ? "" : text);
            return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        // Like AccountStore.str: returns null for a missing key, JSON null, an object or an array,
        // and the string form of numbers and booleans.
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }
}
