package com.k15t.scroll.acrolinx.services.client;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Talks to the Acrolinx server for one Confluence user.
 */
public interface AcrolinxClient {

    List<GuidanceProfile> getAvailableGuidanceProfiles();

    /**
     * Signs in at the server, which proves it can be reached and accepts the SSO password.
     */
    void testConnection() throws ConnectionTestFailedException;

    /**
     * Checks the content and waits until the result is ready. The report path in the result is
     * relative to the server URL.
     */
    AcrolinxCheckResult performCheck(@Nullable String guidanceProfileId, String title, String content,
            long confluencePageId, int pageVersion, @Nullable String languageKey);
}
