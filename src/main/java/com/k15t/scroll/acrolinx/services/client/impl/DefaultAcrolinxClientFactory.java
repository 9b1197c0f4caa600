/*
 * Creates Acrolinx clients that share one HTTP client, built at startup with Confluence's
 * configured connect and socket timeouts and closed when the bean is destroyed. Each client is
 * bound to the user signed in on the calling thread and to a signature made of the proxy servlet's
 * client id and the plugin version. Clients for the saved configuration share the access token
 * cache; clients for a connection test get none, so they sign in for every call.
 */
package com.k15t.scroll.acrolinx.services.client.impl;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.http.ConfluenceHttpParameters;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;
import com.k15t.scroll.acrolinx.services.info.ScrollProductInfoProvider;
import com.k15t.scroll.acrolinx.ui.proxy.AcrolinxProxyServlet;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultAcrolinxClientFactory implements AcrolinxClientFactory {

    @Autowired
    private ConfigurationManager configurationManager;
    @Autowired
    private AcrolinxAccessTokenCacheManager accessTokenCacheManager;
    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    private CloseableHttpClient httpClient;

    @PostConstruct
    public void init() {
        ConfluenceHttpParameters params = settingsManager.getGlobalSettings().getConfluenceHttpParameters();
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(params.getConnectionTimeout())
                .setSocketTimeout(params.getSocketTimeout())
                .build();
        // useSystemProperties makes the client follow JVM settings such as the proxy properties.
        httpClient = HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(requestConfig).build();
    }

    @PreDestroy
    public void destroy() throws IOException {
        // Every client created by this factory holds this same HttpClient, so none can send
        // requests after this.
        httpClient.close();
    }

    @Override
    public AcrolinxClient createClient() {
        // The user name is read now, in the caller's thread, which lets the client be used later
        // from a background task.
        return new DefaultAcrolinxClient(httpClient, configurationManager.getConfig(), AuthenticatedUserThreadLocal.getUsername(),
                getClientSignature(), accessTokenCacheManager.getAccessTokenCache());
    }

    @Override
    public AcrolinxClient createClientForConnectionTest(IntegrationConfig config) {
        // Tokens of an unsaved configuration are not cached.
        return new DefaultAcrolinxClient(httpClient, config, AuthenticatedUserThreadLocal.getUsername(), getClientSignature(), null);
    }

    private String getClientSignature() {
        // E.g. the client id, then "; ", then the installed plugin version; execute sends this as
        // X-Acrolinx-Client on every request.
        return AcrolinxProxyServlet.CLIENT_ID + "; " + scrollProductInfoProvider.getVersionForAcrolinx();
    }
}
