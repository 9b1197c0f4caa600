// Stand-in for Confluence: key-value settings per context, kept in memory.
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BandanaManager {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object getValue(BandanaContext context, String key) {
        return getValue(context, key, true);
    }

    /** There are no parent contexts here, so lookOnParents changes nothing. */
    public Object getValue(BandanaContext context, String key, boolean lookOnParents) {
        return values.get(name(context, key));
    }

    public void setValue(BandanaContext context, String key, Object value) {
        values.put(name(context, key), value);
    }

    public void removeValue(BandanaContext context, String key) {
        values.remove(name(context, key));
    }

    private static String name(BandanaContext context, String key) {
        return ((KeyedBandanaContext) context).getContextKey() + "/" + key;
    }
}
