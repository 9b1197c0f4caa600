/*
 * Owns a cluster-wide string-to-string cache of access tokens, built once after injection and
 * handed out through its getter. DefaultConfigurationManager.saveConfig empties it whenever the
 * stored server URL changes.
 */
package com.k15t.scroll.acrolinx.services.client.impl;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.k15t.scroll.acrolinx.services.info.ScrollProductInfoProvider;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AcrolinxAccessTokenCacheManager {

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    @Autowired
    private CacheFactory cacheFactory;

    private Cache<String, String> accessTokenCache;

    @PostConstruct
    public void init() {
        // Entries expire 29 days after being written; the remote cache replicates full copies
        // synchronously to other nodes.
        CacheSettings cacheSettings = new CacheSettingsBuilder()
                .expireAfterWrite(29, TimeUnit.DAYS)
                .flushable()
                .remote()
                .replicateViaCopy()
                .replicateSynchronously()
                .build();
        String cacheName = scrollProductInfoProvider.getPluginKey() + ".token-cache";

        // With a null loader a miss returns null, so callers must put tokens themselves; before
        // init runs the field is null.
        accessTokenCache = cacheFactory.getCache(cacheName, null, cacheSettings);
    }

    public Cache<String, String> getAccessTokenCache() {
        return accessTokenCache;
    }

}
