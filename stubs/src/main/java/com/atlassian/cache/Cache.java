// Stand-in for Confluence: an in-memory cache; with a loader, a missing key is loaded.
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cache<K, V> {
    private final Map<K, V> values = new ConcurrentHashMap<>();
    private final CacheLoader<K, V> loader;

    Cache(CacheLoader<K, V> loader) {
        this.loader = loader;
    }

    public V get(K key) {
        return loader == null ? values.get(key) : values.computeIfAbsent(key, loader::load);
    }

    public void put(K key, V value) {
        values.put(key, value);
    }

    public void remove(K key) {
        values.remove(key);
    }

    public void removeAll() {
        values.clear();
    }
}
