package de.melnetra.backend;

/**
 * A failed backend call: the HTTP status (0 when there was no HTTP answer), a machine-readable
 * code and a message that is shown to the user as is.
 */
public class BackendException extends RuntimeException {
    private final int status;
    private final String code;

    /**
     * A status of 0 means no HTTP answer arrived. Callers branch on the code; the message is
     * user-facing text.
     */
    public BackendException(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }
}
