package common;

import com.lantavia.securepass.R;

/**
 * String resource ids that the cloud client reads.
 */
public final class StringIds {
    /**
     * This is the resource id, not the text. Resolve it with a Context's getString.
     */
    public static int defaultServer = R.string.default_server;
}
