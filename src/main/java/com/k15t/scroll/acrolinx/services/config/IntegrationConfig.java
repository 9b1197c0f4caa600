/*
 * Immutable, serializable holder of the server URL, SSO password and allowed groups, plus a flag
 * saying whether they passed validation. create checks the values and yields a valid instance,
 * while createInvalid keeps whatever it is given, so callers test isValid before use.
 */
package com.k15t.scroll.acrolinx.services.config;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;

public class IntegrationConfig implements Serializable {

    private static final long serialVersionUID = 1731481317862847340L;
    private final boolean valid;

    private final String serverUrl;

    private final String ssoPassword;

    private final List<String> groups;

    private IntegrationConfig(final boolean valid, final String serverUrl, final String ssoPassword,
            final List<String> groups) {
        this.valid = valid;
        this.serverUrl = serverUrl;
        this.ssoPassword = ssoPassword;
        // A null list becomes an empty one; otherwise the list is wrapped read-only as a view, so
        // later changes to the caller's list still show through.
        this.groups = groups == null ? Collections.emptyList() : Collections.unmodifiableList(groups);
    }

    public static IntegrationConfig create(String serverUrl, String ssoPassword, List<String> groups) {
        // Only one trailing slash is removed: "a/b/" becomes "a/b", but "a//" becomes "a/". A null
        // URL stays null and fails the next check.
        serverUrl = StringUtils.removeEnd(serverUrl, "/");

        // Each check throws on failure (NullPointerException for null, IllegalArgumentException
        // for blank, empty or unparseable input), so create never returns an invalid instance.
        Validate.notBlank(serverUrl);
        URI.create(serverUrl); // Validates URL
        Validate.notBlank(ssoPassword);
        Validate.notEmpty(groups);

        return new IntegrationConfig(true, serverUrl, ssoPassword, groups);
    }

    public static IntegrationConfig createInvalid(final String serverUrl, final String ssoPassword,
            final List<String> groups) {
        return new IntegrationConfig(false, serverUrl, ssoPassword, groups);
    }

    public boolean isValid() {
        return valid;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getSsoPassword() {
        return ssoPassword;
    }

    public List<String> getGroups() {
        return groups;
    }

    @Override
    public String toString() {
        return "com.k15t.scroll.acrolinx.services.config.IntegrationConfig{" +
                "valid=" + valid +
                ", serverUrl='" + serverUrl + '\'' +
                ", ssoPassword='" + ssoPassword + '\'' +
                ", groups=" + groups +
                '}';
    }
}
