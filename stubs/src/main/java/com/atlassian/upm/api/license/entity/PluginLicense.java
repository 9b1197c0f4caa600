// Stand-in for the Marketplace licence service (UPM): a plugin's licence.
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    boolean isValid();
}
