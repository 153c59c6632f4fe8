/*
 * Sends JSON requests and size-capped downloads over one HttpClient whose async work runs on the
 * same two-thread daemon pool that runAsync uses. request builds headers and sends asynchronously.
 * It turns transport errors and 4xx/5xx replies into BackendException, and parse decodes the body
 * first so an error envelope can supply the code and message. download checks the scheme, requires
 * status 200 and reads at most maxBytes + 1 bytes to detect oversized bodies. shutdown stops the
 * shared pool, so it belongs at the end of this object's use.
 */
package de.melnetra.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * The small, dependency-free HTTP layer of the backend: JSON requests,
 * {@code {error:{code,message}}} envelope decoding and download size capping
 * over one shared {@link HttpClient}.
 *
 * <p>All network I/O runs on a small daemon pool (2 threads) so the client
 * thread never blocks; callers receive {@link java.util.concurrent.CompletableFuture}s
 * that complete with a {@link BackendException} on failure.
 */
final class BackendHttp {
    /**
     * Used as the per-request timeout for both JSON requests and downloads; connecting is
     * separately capped at 5 seconds by the client.
     */
    private static final java.time.Duration REQUEST_TIMEOUT = java.time.Duration.ofSeconds(10);

    /**
     * Daemon threads let the JVM exit even if shutdown is never called; the counter gives the
     * threads numbered names such as MelneTra-Backend-1 and MelneTra-Backend-2.
     */
    private final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newFixedThreadPool(2, new java.util.concurrent.ThreadFactory() {
                private final java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger();
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "MelneTra-Backend-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .executor(executor)
            .build();

    /** Runs {@code task} off-thread; the future completes (exceptionally) when done. */
    java.util.concurrent.CompletableFuture<Void> runAsync(ThrowingRunnable task) {
        // Any Exception, checked or not, is wrapped in CompletionException so the future completes
        // exceptionally with the original exception as its cause.
        return java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                task.run();
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(e);
            }
        }, executor);
    }

    /**
     * Sends method to url with an optional JSON body and bearer token; the future yields the
     * parsed reply, or JsonNull for a blank body, or fails with BackendException.
     */
    java.util.concurrent.CompletableFuture<JsonElement> request(
            String method, String url, JsonElement body, String bearer) {
        HttpRequest.Builder builder;
        try {
            // A malformed or unsupported URI throws IllegalArgumentException here; it is reported
            // through a failed future with status 0 instead of being thrown at the caller.
            builder = HttpRequest.newBuilder(URI.create(url));
        } catch (IllegalArgumentException e) {
            return java.util.concurrent.CompletableFuture.failedFuture(
                    new BackendException(0, "invalid_url", "Invalid backend URL: " + url));
        }
        builder.timeout(REQUEST_TIMEOUT)
                .header("accept", "application/json")
                .header("user-agent", "MelneTra/" + de.melnetra.MelneTra.VERSION);
        if (bearer != null) {
            builder.header("authorization", "Bearer " + bearer);
        }
        if (body != null) {
            builder.header("content-type", "application/json");
            // The verb is passed through unchanged, so any method may carry a body; the body is
            // sent as the JsonElement's toString form.
            builder.method(method, HttpRequest.BodyPublishers.ofString(body.toString()));
        } else {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        }
        return http.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                .handle((response, error) -> {
                    if (error != null) {
                        // Errors reaching handle may arrive wrapped in CompletionException;
                        // unwrapping lets describe recognise, for example, a ConnectException
                        // underneath.
                        Throwable cause = error instanceof java.util.concurrent.CompletionException && error.getCause() != null
                                ? error.getCause() : error;
                        // Throwing inside handle fails the returned future; status 0 marks that no
                        // HTTP reply was received.
                        throw new BackendException(0, "unreachable", describe(cause));
                    }
                    return parse(response);
                });
    }

    private static JsonElement parse(HttpResponse<String> response) {
        int status = response.statusCode();
        String text = response.body();
        JsonElement json = JsonNull.INSTANCE;
        if (text != null && !text.isBlank()) {
            try {
                // A blank body leaves json as JsonNull, so a 204 reply returns JsonNull.
                // Unparsable text fails as invalid_response even on error statuses, keeping the
                // real status.
                json = JsonParser.parseString(text);
            } catch (RuntimeException e) {
                throw new BackendException(status, "invalid_response", "Backend sent invalid JSON (HTTP " + status + ")");
            }
        }
        if (status >= 400) {
            String code = "http_" + status;
            String message = "HTTP " + status;
            // A 404 reply with {"error":{"code":"not_found","message":"gone"}} becomes
            // BackendException(404, "not_found", "gone"); without that envelope it stays http_404
            // / "HTTP 404", and those defaults are passed to Json.str as fallbacks.
            if (json.isJsonObject() && json.getAsJsonObject().get("error") instanceof JsonObject error) {
                code = Json.str(error, "code", code);
                message = Json.str(error, "message", message);
            }
            throw new BackendException(status, code, message);
        }
        return json;
    }

    java.util.concurrent.CompletableFuture<byte[]> download(String url, int maxBytes) {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            return java.util.concurrent.CompletableFuture.failedFuture(
                    new BackendException(0, "invalid_url", "Invalid URL"));
        }
        // Only the exact lowercase schemes http and https pass; anything else fails before any
        // connection is made.
        if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) {
            return java.util.concurrent.CompletableFuture.failedFuture(
                    new BackendException(0, "invalid_url", "Only http(s) downloads are allowed"));
        }
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(REQUEST_TIMEOUT)
                .header("user-agent", "MelneTra/" + de.melnetra.MelneTra.VERSION)
                .GET()
                .build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(response -> {
                    // try-with-resources closes the stream on every path, including the non-200
                    // branch that never reads it.
                    try (java.io.InputStream in = response.body()) {
                        if (response.statusCode() != 200) {
                            throw new BackendException(response.statusCode(), "download_failed",
                                    "HTTP " + response.statusCode());
                        }
                        // Reading one byte past the limit detects oversize without buffering the
                        // whole body: with maxBytes 1000, a 1000-byte file passes and a 1001-byte
                        // read fails as too_large.
                        byte[] data = in.readNBytes(maxBytes + 1);
                        if (data.length > maxBytes) {
                            throw new BackendException(0, "too_large", "File larger than " + maxBytes + " bytes");
                        }
                        return data;
                    } catch (java.io.IOException e) {
                        throw new BackendException(0, "download_failed", describe(e));
                    }
                });
    }

    /** A human-readable one-liner for a transport failure. */
    static String describe(Throwable t) {
        // Checked in order: a BackendException keeps its own message, then known transport types
        // get fixed texts, and otherwise the message is used, or the class name if that is blank.
        if (t instanceof BackendException be) return be.getMessage();
        if (t instanceof java.net.ConnectException) return "Backend not reachable";
        if (t instanceof java.net.http.HttpTimeoutException) return "Backend timed out";
        String msg = t.getMessage();
        return msg == null || msg.isBlank() ? t.getClass().getSimpleName() : msg;
    }

    void shutdown() {
        // shutdownNow also interrupts running tasks; pending request and runAsync work is not
        // completed.
        executor.shutdownNow();
    }

    /** A {@link Runnable} variant whose checked exceptions travel through futures. */
    @FunctionalInterface
    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
