// Stand-in for the Atlassian plugin framework: an installed plugin.
package com.atlassian.plugin;

/**
 * The plugin framework's Plugin is an interface.
 */
public class Plugin {
    private final String key;
    private final PluginInformation pluginInformation;

    public Plugin(String key, PluginInformation pluginInformation) {
        this.key = key;
        this.pluginInformation = pluginInformation;
    }

    public String getKey() {
        return key;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }
}
