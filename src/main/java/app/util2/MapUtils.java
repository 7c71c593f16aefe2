package app.util2;

import java.util.Map;

public class MapUtils {
    /**
     * Two maps are equal when they have the same key count and each of firstMap's keys maps to
     * equal values. A key missing from secondMap counts as a null value, so it matches only a
     * null.
     */
    public static <K,V> boolean mapsEqual(Map<K,V> firstMap, Map<K,V> secondMap) {
        if (firstMap == secondMap) return true;
        if (firstMap == null || secondMap == null) return false;
        if (firstMap.keySet().size() != secondMap.keySet().size()) return false;
        for (K key : firstMap.keySet()) {
            V firstValue = firstMap.get(key);
            V secondValue = secondMap.get(key);
            if (firstValue == secondValue) continue;
            if (firstValue == null || secondValue == null) return false;
            if (!firstValue.equals(secondValue)) return false;
        }
        return true;
    }
}
