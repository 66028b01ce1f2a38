/*
 * Static helpers that size a hash map and fill a map from KeyValue pairs.
 */
package collections;

import java.util.Map;

import tuples.KeyValue;

public final class MapUtils {

    private MapUtils() {
    }

    /** The initial capacity that lets a hash map hold n entries at load factor 0.75 without rehashing. */
    public static int capacityFor(int n) {
        // Example: n = 12 gives 12 / 0.75 + 1 = 17; below 3 the result is just n + 1.
        return n < 3 ? n + 1 : (int) (n / 0.75f + 1.0f);
    }

    /**
     * Pairs are put in array order, so a later pair with an equal key overwrites an earlier one.
     */
    public static <K, V> void putAll(Map<K, V> map, KeyValue<K, V>[] pairs) {
        for (KeyValue<K, V> pair : pairs) {
            map.put(pair.key, pair.value);
        }
    }
}
