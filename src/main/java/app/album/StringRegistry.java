/*
 * Holds one static, shared set of strings that callers record and later test for; both methods
 * lock on the set itself so several threads can use it.
 */
package app.album;

import java.util.HashSet;
import java.util.Set;

public class StringRegistry {
    public static StringRegistry instance = new StringRegistry();

    public static StringRegistry getInstance() {
        return instance;
    }

    public Set<String> keys = new HashSet<>();

    public void addKey(String key) {
        synchronized(keys) {
            keys.add(key);
        }
    }

    public boolean hasKey(String key) {
        synchronized(keys) {
            return keys.contains(key);
        }
    }
}
