package d3;

import com.lantavia.karma.cache.EventsDB;

/**
 * Keep-alive events are recorded only once the events database is open.
 */
public final class KeepAlivePolicy {
    public static boolean isEnabled() {
        // True only once EventsDB has an instance. Before its init, this always returns false.
        return EventsDB.getInstance() != null;
    }
}
