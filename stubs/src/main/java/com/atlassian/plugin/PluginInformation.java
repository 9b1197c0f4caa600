// Stand-in for the Atlassian plugin framework: a plugin's descriptor information.
package com.atlassian.plugin;

public class PluginInformation {
    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
