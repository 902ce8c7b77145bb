package events;

/**
 * Posted on EventBus when the server answers that the credentials are invalid.
 */
public final class InvalidCredentialsEvent {
    private final String reason;

    /**
     * The reason is kept as given, null included, and cannot change afterwards.
     */
    public InvalidCredentialsEvent(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
