package callbacks;

/**
 * Receives the cloud client's errors and messages.
 */
public interface CloudCommListener {
    /**
     * Gets the thrown failure. Plain text notices go to onMessage instead.
     */
    void onError(Throwable throwable);

    void onMessage(String message);
}
