package j4;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The intent's text, number and boolean extras as a map that can be handed to Dart.
 */
public final class IntentParser {
    public static Map<String, Object> parseExtras(Intent intent) {
        Map<String, Object> extras = new HashMap<>();
        Bundle bundle = intent.getExtras();
        // No extras gives an empty map, never null.
        if (bundle == null) {
            return extras;
        }
        // Other value types, such as bundles, arrays and parcelables, are dropped. Text becomes a
        // plain String.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof CharSequence) {
                extras.put(key, value.toString());
            } else if (value instanceof Number || value instanceof Boolean) {
                extras.put(key, value);
            }
        }
        return extras;
    }
}
