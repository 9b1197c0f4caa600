// Stand-in for the Atlassian plugin framework: a web panel that renders HTML.
package com.atlassian.plugin.web.model;

import com.atlassian.plugin.PluginAccessor;

import java.util.Map;

public abstract class AbstractWebPanel {
    protected final PluginAccessor pluginAccessor;

    protected AbstractWebPanel(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public abstract String getHtml(Map<String, Object> context);
}
