/*
 * Tracks keys with a cost against a fixed budget, evicting least recently put keys once the total
 * exceeds it.
 */
package app.render2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class RetentionCache<K> {
    /**
     * Access order makes iteration start at the oldest put; contains does not change that order.
     */
    public final LinkedHashMap<K, Long> entries =
        new LinkedHashMap<>(16, 0.75F, true);
    public final long budget;
    public long currentSize;

    public RetentionCache(long budget) {
        if (budget < 0) throw new IllegalArgumentException("Negative retention budget");
        this.budget = budget;
    }

    public void put(K key, long cost) {
        Long previous = entries.remove(key);
        if (previous != null) currentSize -= previous;
        // A cost of zero or less, or above the whole budget, is not stored and the old entry stays
        // removed. Example: budget 10, put a=6, then b=5 evicts a, leaving currentSize 5.
        if (cost <= 0 || cost > budget) return;
        entries.put(key, cost);
        currentSize += cost;
        while (currentSize > budget) {
            Map.Entry<K, Long> oldest = entries.entrySet().iterator().next();
            currentSize -= oldest.getValue();
            entries.remove(oldest.getKey());
        }
    }

    public boolean contains(K key) {
        return entries.containsKey(key);
    }

    public void retainOnly(Set<K> retainedKeys) {
        // Subtracts each removed cost so currentSize stays the sum of stored costs.
        entries.entrySet().removeIf(entry -> {
            if (retainedKeys.contains(entry.getKey())) return false;
            currentSize -= entry.getValue();
            return true;
        });
    }

    public void clear() {
        entries.clear();
        currentSize = 0;
    }
}
