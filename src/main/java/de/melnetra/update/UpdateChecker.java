package de.melnetra.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.melnetra.MelneTra;
import de.melnetra.notification.NotificationType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/**
 * Checks the MelneTra download server for a newer release. The server answers
 * {@code GET {URL}/api/files} with a JSON array of the files it offers; the newest
 * {@code melnetra-<version>.jar} among them is the latest client version.
 */
public final class UpdateChecker {

    /** Download server, overridable with the {@code melnetra.download} system property. */
    public static final String DOWNLOAD_URL = trimSlash(System.getProperty("melnetra.download",
            "https://dl.files-host.example"));

    /** Website of the client. */
    public static String WEB_URL = "https://www.client-site.example";

    /** Matches e.g. melnetra-1.0.0.jar */
    private static final Pattern CLIENT_JAR = Pattern.compile("(?i)melnetra-(\\d+(?:\\.\\d+)*)\\.jar");

    /** Re-check in the background every 30 minutes while the game is running. */
    private static final long INTERVAL = 30 * 60 * 1000L;
    /**
     * Wait of 5 minutes after a failed check before trying again.
     */
    private static final long RETRY = 5 * 60 * 1000L;

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Latest version the download server offers, or {@code null} until answered. */
    private volatile String latestVersion;
    /**
     * These three fields are touched only from tick() and the callback run on the game thread, so
     * they need no locking.
     */
    private String announcedVersion;
    private long nextCheck;
    private boolean checking;

    /** Schedules (re)checks. */
    public void tick() {
        long now = System.currentTimeMillis();
        // "dev" builds never check, and only one request is in flight at a time.
        if (checking || now < nextCheck || MelneTra.VERSION.equals("dev")) return;

        checking = true;
        // Set before sending so a failed or unanswered request is retried after RETRY; success
        // pushes it to INTERVAL.
        nextCheck = now + RETRY; // retried on failure

        HttpRequest request = HttpRequest.newBuilder(URI.create(DOWNLOAD_URL + "/api/files"))
                .timeout(Duration.ofSeconds(10))
                .header("accept", "application/json")
                .header("user-agent", "MelneTra/" + MelneTra.VERSION)
                .build();

        http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            String found = null;
            boolean ok = false;
            // Any 2xx status counts; response is non-null whenever error is null.
            if (error == null && response.statusCode() / 100 == 2) {
                try {
                    found = newestClientVersion(response.body());
                    ok = true;
                } catch (Exception srvError) {
                    MelneTra.LOGGER.debug("Unexpected answer from the download server", srvError);
                }
            } else {
                MelneTra.LOGGER.debug("Update check failed: {}", error != null ? error.toString() : "HTTP " + response.statusCode());
            }
            // Copied into effectively final locals so the game-thread lambda can capture them.
            String result = found;
            boolean success = ok;

            // State is changed and the notification pushed on the Minecraft thread, not the HTTP
            // thread.
            Minecraft.getInstance().execute(() -> {
                checking = false;
                if (!success) {
                    return; // next re-check is already scheduled
                }
                nextCheck = System.currentTimeMillis() + INTERVAL;
                latestVersion = result;
                // announce() pushes no second notification for an already announced version.
                if (result != null && isNewer(result, MelneTra.VERSION)) {
                    announce(result, false);
                }
            });
        });
    }

    /**
     * Raises the "new version" notification for {@code version} exactly once.
     *
     * @param required whether updating is mandatory; shown as a warning instead of an info
     */
    public void announce(String version, boolean required) {
        // Repeated calls with the same version are ignored, so periodic re-checks notify only
        // once.
        if (version == null || version.isBlank() || version.equals(announcedVersion)) {
            return;
        }
        announcedVersion = version;
        MelneTra.get().notifications().push(required ? "Update required" : "Update available",
                "MelneTra " + version + " is out - get it at " + URI.create(DOWNLOAD_URL).getHost(),
                required ? NotificationType.WARNING : NotificationType.INFO);
    }

    public String latestVersion() {
        return latestVersion;
    }

    /** @return {@code true} when a newer client is known to be available. */
    public boolean updateAvailable() {
        String latest = latestVersion;
        return latest != null && isNewer(latest, MelneTra.VERSION);
    }

    /** Newest {@code melnetra-<version>.jar} in a file listing, or {@code null} when there is none. */
    static String newestClientVersion(String json) {
        String newest = null;
        // A body that is not a JSON array throws, which the caller counts as a failed check.
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            if (!element.isJsonObject()) continue;
            JsonObject file = element.getAsJsonObject();
            if (!file.has("name")) continue;
            Matcher matcher = CLIENT_JAR.matcher(file.get("name").getAsString());
            if (!matcher.matches()) continue;
            // Compared numerically, so melnetra-1.10.0.jar beats melnetra-1.9.0.jar.
            if (newest == null || isNewer(matcher.group(1), newest)) {
                newest = matcher.group(1);
            }
        }
        return newest;
    }

    /** {@code true} when {@code a} is a higher version than {@code b} (numeric per dot, "1.10" > "1.9"). */
    public static boolean isNewer(String a, String b) {
        // Dots, plus and minus all split, so "1.2.0-beta" gives parts 1, 2, 0, beta.
        String[] x = a.split("[.+-]");
        String[] y = b.split("[.+-]");
        // Missing parts count as 0, so "1.0" and "1.0.0" are equal and neither is newer.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(number(x, i), number(y, i));
            if (c != 0) return c > 0;
        }
        return false;
    }

    private static int number(String[] parts, int i) {
        // Non-numeric parts such as "beta" also count as 0.
        if (i >= parts.length) return 0;
        try {
            return Integer.parseInt(parts[i]);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static String trimSlash(String url) {
        // Removes only one trailing slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
