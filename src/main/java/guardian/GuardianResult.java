package guardian;

import kotlin.Pair;

/**
 * Whether a request may go out, and when not, the last response of its endpoint as
 * (HTTP code, body).
 */
public final class GuardianResult {
    private final boolean allowed;
    private final Pair<Integer, String> lastResponse;

    /**
     * Package-private, so only CloudGuardian creates these. lastResponse is null whenever the
     * request is allowed.
     */
    GuardianResult(boolean allowed, Pair<Integer, String> lastResponse) {
        this.allowed = allowed;
        this.lastResponse = lastResponse;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public Pair<Integer, String> getLastResponse() {
        return lastResponse;
    }
}
