// Stand-in for Confluence: a per-thread request cache.
package com.atlassian.confluence.util;

import java.util.HashMap;
import java.util.Map;

public class RequestCacheThreadLocal {
    /**
     * Unlike Confluence, never reset between requests.
     */
    private static final ThreadLocal<Map<String, Object>> requestCache = ThreadLocal.withInitial(HashMap::new);

    public static Map<String, Object> getRequestCache() {
        return requestCache.get();
    }
}
