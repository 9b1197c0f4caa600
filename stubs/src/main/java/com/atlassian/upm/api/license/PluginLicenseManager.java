// Stand-in for the Marketplace licence service (UPM). No licence can be had here, so it
// always answers that there is none.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Optional;

public class PluginLicenseManager {
    public Optional<PluginLicense> getLicense() {
        return Optional.empty();
    }
}
