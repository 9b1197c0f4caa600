// Stand-in for Confluence: holds the global settings.
package com.atlassian.confluence.setup.settings;

public class SettingsManager {
    private final Settings globalSettings = new Settings();

    public Settings getGlobalSettings() {
        return globalSettings;
    }
}
