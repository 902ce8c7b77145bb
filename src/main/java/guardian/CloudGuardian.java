package guardian;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;

import org.joda.time.DateTimeUtils;

/**
 * Blocks an endpoint (path and method) for five minutes after three errors in a row; a success
 * clears its record.
 */
public final class CloudGuardian {
    static final int MAX_ERRORS = 3;
    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms.
     */
    static final long BLOCK_MILLIS = 5 * 60 * 1000L;

    private static CloudGuardian instance;

    private final Map<String, Endpoint> endpoints = new HashMap<>();

    private static final class Endpoint {
        int errors;
        long lastErrorTime;
        Pair<Integer, String> lastResponse;
    }

    public static synchronized void init() {
        // Each init replaces the instance and drops all recorded errors. getInstance returns null
        // before the first init.
        instance = new CloudGuardian();
    }

    public static synchronized CloudGuardian getInstance() {
        return instance;
    }

    private static String key(String path, String method) {
        return path + "#" + method;
    }

    public synchronized GuardianResult checkRequest(String path, String method) {
        Endpoint endpoint = endpoints.get(key(path, method));
        // Fewer than three errors in a row never block a request.
        if (endpoint == null || endpoint.errors < MAX_ERRORS) {
            return new GuardianResult(true, null);
        }
        // Compares against the time passed to registerError. Once 300000 ms have passed, the
        // record is dropped and counting starts over.
        if (DateTimeUtils.currentTimeMillis() - endpoint.lastErrorTime >= BLOCK_MILLIS) {
            endpoints.remove(key(path, method));
            return new GuardianResult(true, null);
        }
        return new GuardianResult(false, endpoint.lastResponse);
    }

    public synchronized void registerSuccess(String path, String method, long time) {
        endpoints.remove(key(path, method));
    }

    public synchronized void registerError(String path, String method, long time, String response,
                                           Integer resultCode, Integer httpCode) {
        Endpoint endpoint = endpoints.get(key(path, method));
        if (endpoint == null) {
            endpoint = new Endpoint();
            endpoints.put(key(path, method), endpoint);
        }
        endpoint.errors++;
        endpoint.lastErrorTime = time;
        // The result code is not kept. While blocked, only the HTTP code and body are returned.
        endpoint.lastResponse = new Pair<>(httpCode, response);
    }
}
