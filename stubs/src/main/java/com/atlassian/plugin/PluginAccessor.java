// Stand-in for the Atlassian plugin framework: the installed plugins.
package com.atlassian.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginAccessor {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    public void install(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }
}
