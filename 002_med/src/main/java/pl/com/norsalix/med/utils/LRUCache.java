package pl.com.norsalix.med.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple size-limited synchronized LRU cache working based on {@link LinkedHashMap}.
 *
 * @param <K> the type of keys maintained by this map
 * @param <V> the type of mapped values
 */

public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private final int capacity;

    /**
     * Single-argument constructor, creating LRU cache instance
     * of capacity limited to given size. Elements are kept
     * in access order.
     * @param capacity the maximum capacity of the cache
     */
    protected LRUCache(int capacity) {
        // With accessOrder true, each get or put moves the entry to the end. capacity + 1 slots at
        // load factor 1 hold capacity entries plus the one being added without resizing.
        super(capacity + 1, 1.0f, true);
        this.capacity = capacity;
    }

    public static <K,V> Map<K, V> createInstance(int capacity) {
        // Even get changes the order, so the unwrapped map needs external synchronization.
        // Iterating over the returned map still needs a synchronized block on it.
        return Collections.synchronizedMap(new LRUCache<K, V>(capacity));
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Called after each put; it evicts the least recently used entry once size passes
        // capacity.
        return size() > capacity;
    }
}
