// Stand-in for Confluence: the global settings.
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.util.http.ConfluenceHttpParameters;

public class Settings {
    private String baseUrl;
    private final ConfluenceHttpParameters confluenceHttpParameters = new ConfluenceHttpParameters();

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ConfluenceHttpParameters getConfluenceHttpParameters() {
        return confluenceHttpParameters;
    }
}
