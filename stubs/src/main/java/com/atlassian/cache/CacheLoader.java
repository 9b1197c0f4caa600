// Stand-in for Confluence: loads a value a cache misses.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
