/*
 * Binds only the three annotated private fields, which are read through getters. With no setters,
 * their values come from the constructor or from unmarshalling a request body.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The global configuration as the administration sees it: groups as one comma-separated string.
 */
@XmlRootElement(name = "JaxbGlobalConfig")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbGlobalConfig {

    @XmlElement
    private String serverUrl;
    @XmlElement
    private String ssoPassword;
    /**
     * Kept as one string, for example "acrolinx-users, no-such-group"; this class doesn't split or
     * check the names.
     */
    @XmlElement
    private String groups;

    public JaxbGlobalConfig() {
    }

    public JaxbGlobalConfig(String serverUrl, String ssoPassword, String groups) {
        this.serverUrl = serverUrl;
        this.ssoPassword = ssoPassword;
        this.groups = groups;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getSsoPassword() {
        return ssoPassword;
    }

    public String getGroups() {
        return groups;
    }
}
