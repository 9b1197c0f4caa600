// Stand-in for Confluence: string properties per content, kept in memory.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentPropertyManager {
    private final Map<String, String> properties = new ConcurrentHashMap<>();

    public String getStringProperty(AbstractPage content, String key) {
        return properties.get(content.getId() + "/" + key);
    }

    public void setStringProperty(AbstractPage content, String key, String value) {
        properties.put(content.getId() + "/" + key, value);
    }
}
