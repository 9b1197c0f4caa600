package com.k15t.scroll.acrolinx.services.license;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks the plugin's licence with the Marketplace licence service.
 */
@Component
public class AlxLicenseManager {

    @Autowired
    private PluginLicenseManager pluginLicenseManager;

    /**
     * Throws when there is no licence or the licence is not valid.
     */
    public void validateLicense() throws LicenseException {
        if (!pluginLicenseManager.getLicense().map(PluginLicense::isValid).orElse(false)) {
            throw new LicenseException(ConfluenceActionSupport.getTextStatic("scroll.acrolinx.license.invalid"));
        }
    }
}
