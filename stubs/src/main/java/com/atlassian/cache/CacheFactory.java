// Stand-in for Confluence: hands out the named in-memory caches.
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    /**
     * Ignores settings, which Confluence applies.
     */
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new Cache<>(loader));
    }
}
