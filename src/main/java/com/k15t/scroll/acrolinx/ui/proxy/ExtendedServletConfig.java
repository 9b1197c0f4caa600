/*
 * Presents a wrapped ServletConfig with extra init parameters laid over it. Servlet name and
 * context come from the wrapped config. Parameter lookups check the own map first and fall back to
 * the wrapped one.
 */
package com.k15t.scroll.acrolinx.ui.proxy;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * A servlet config whose init parameters can be given and changed. They win over those of the
 * wrapped config.
 */
public class ExtendedServletConfig implements ServletConfig {

    private final ServletConfig servletConfig;
    private final Map<String, String> initParameters;

    public ExtendedServletConfig(ServletConfig servletConfig, Map<String, String> initParameters) {
        this.servletConfig = servletConfig;
        // The map is copied into a ConcurrentHashMap, so setInitParameter never changes the
        // caller's map and may run alongside reads. That map throws NullPointerException for null
        // keys or values.
        this.initParameters = new ConcurrentHashMap<>(initParameters);
    }

    @Override
    public String getServletName() {
        return servletConfig.getServletName();
    }

    @Override
    public ServletContext getServletContext() {
        return servletConfig.getServletContext();
    }

    @Override
    public String getInitParameter(String name) {
        // Example: with wrapped a=1 and b=2 and own a=3, "a" reads 3 and "b" reads 2.
        return initParameters.containsKey(name) ? initParameters.get(name) : servletConfig.getInitParameter(name);
    }

    @Override
    public Enumeration<String> getInitParameterNames() {
        Set<String> names = new HashSet<>(initParameters.keySet());
        names.addAll(Collections.list(servletConfig.getInitParameterNames()));
        // The HashSet drops names found in both maps, so the example above lists a and b once
        // each.
        return Collections.enumeration(names);
    }

    public void setInitParameter(String name, String value) {
        initParameters.put(name, value);
    }
}
