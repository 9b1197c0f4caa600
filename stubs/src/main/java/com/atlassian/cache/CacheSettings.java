// Stand-in for Confluence: cache settings; the in-memory caches here ignore them.
package com.atlassian.cache;

public class CacheSettings {
}
