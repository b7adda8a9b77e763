package com.jalrivan.util;

import java.util.HashMap;

/**
 * Map from keys to values; getForward looks up by key.
 */
public class TwoWayHashMap<K, V> {
    private final HashMap<K, V> forward = new HashMap<K, V>();

    public void add(K key, V value) {
        forward.put(key, value);
    }

    public V getForward(K key) {
        return forward.get(key);
    }
}
