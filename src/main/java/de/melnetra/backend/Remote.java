package de.melnetra.backend;

/** A cached value that knows whether something is being fetched and whether that failed. */
public final class Remote<T> {
    private T value;
    private boolean loading;
    private String error;
    private long updatedAt;
    private long requestedAt;

    public T get() {
        return value;
    }

    public boolean isLoading() {
        return loading;
    }

    public String getError() {
        return error;
    }

    public boolean hasValue() {
        return value != null;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    /** True when nothing is in flight and the last update or request is older than {@code maxAgeMs}. */
    public boolean isStale(long maxAgeMs) {
        if (loading) {
            return false;
        }
        // Whichever is newer of the last success and the last request is the reference, since
        // fail() leaves updatedAt unchanged.
        long reference = Math.max(updatedAt, requestedAt);
        return System.currentTimeMillis() - reference > maxAgeMs;
    }

    void begin() {
        loading = true;
        requestedAt = System.currentTimeMillis();
    }

    void succeed(T value) {
        this.value = value;
        this.loading = false;
        this.error = null;
        this.updatedAt = System.currentTimeMillis();
    }

    /**
     * The previous value is kept, so callers can still show stale data next to the error.
     */
    void fail(String error) {
        this.loading = false;
        this.error = error;
    }

    void clear() {
        this.value = null;
        this.loading = false;
        this.error = null;
        this.updatedAt = 0;
        this.requestedAt = 0;
    }
}
