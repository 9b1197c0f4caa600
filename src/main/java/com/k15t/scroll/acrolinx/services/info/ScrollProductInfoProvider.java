/*
 * Supplies the fixed plugin key, used as prefix of stored page property keys, and the installed
 * plugin version, looked up through the plugin accessor on each call and used in the Acrolinx
 * client signature.
 */
package com.k15t.scroll.acrolinx.services.info;

import com.atlassian.plugin.PluginAccessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The plugin's key and version as the plugin descriptor states them.
 */
@Component
public class ScrollProductInfoProvider {

    private static final String PLUGIN_KEY = "com.k15t.scroll.scroll-acrolinx";

    @Autowired
    private PluginAccessor pluginAccessor;

    public String getPluginKey() {
        return PLUGIN_KEY;
    }

    public String getVersionForAcrolinx() {
        return pluginAccessor.getPlugin(PLUGIN_KEY).getPluginInformation().getVersion();
    }
}
