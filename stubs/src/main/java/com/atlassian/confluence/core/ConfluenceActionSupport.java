// Stand-in for Confluence: the base of actions, and the i18n of the installed plugins.
package com.atlassian.confluence.core;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;

import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfluenceActionSupport {
    private static final List<ResourceBundle> i18nBundles = new CopyOnWriteArrayList<>();

    private WebInterfaceContext webInterfaceContext;

    /** Resolves the key in the plugins' i18n; an unknown key is returned as it is. */
    public static String getTextStatic(String key, Object... params) {
        for (ResourceBundle bundle : i18nBundles) {
            if (bundle.containsKey(key)) {
                return MessageFormat.format(bundle.getString(key), params);
            }
        }
        return key;
    }

    public static void addI18nBundle(String baseName) {
        i18nBundles.add(ResourceBundle.getBundle(baseName));
    }

    public WebInterfaceContext getWebInterfaceContext() {
        return webInterfaceContext;
    }

    public void setWebInterfaceContext(WebInterfaceContext webInterfaceContext) {
        this.webInterfaceContext = webInterfaceContext;
    }
}
