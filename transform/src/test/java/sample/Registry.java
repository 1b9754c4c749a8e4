/* Sample singleton for the transform and analysis tests. */
package sample;

import java.util.HashMap;
import java.util.Map;

public class Registry {
    /**
     * One static instance shared by every caller, since nothing here keys it to a session or
     * thread.
     */
    private static Registry instance;
    private final Map<String, String> values = new HashMap<>();

    public static Registry getInstance() {
        // The first call creates the instance and later calls return it, so values put by one
        // caller are read by all.
        if (instance == null) instance = new Registry();
        return instance;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }
}
