package com.k15t.scroll.acrolinx.services.client;

import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;

public interface AcrolinxClientFactory {

    /**
     * A client for the current user and the saved configuration. It keeps the user, so it may be
     * used in another thread.
     */
    AcrolinxClient createClient();

    /**
     * A client for the current user and a configuration that is not saved yet.
     */
    AcrolinxClient createClientForConnectionTest(IntegrationConfig config);
}
