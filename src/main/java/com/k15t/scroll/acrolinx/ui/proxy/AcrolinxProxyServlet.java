package com.k15t.scroll.acrolinx.ui.proxy;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.http.ConfluenceHttpParameters;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;
import com.k15t.scroll.acrolinx.services.info.ScrollProductInfoProvider;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.scroll.acrolinx.services.license.LicenseException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.mitre.dsmiley.httpproxy.ProxyServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcrolinxProxyServlet extends ProxyServlet {

    private static final Logger logger = LoggerFactory.getLogger(AcrolinxProxyServlet.class);

    public static final String PROXY_SERVLET_PATH = "/plugins/servlet/com.k15t.confluence.acrolinx/proxy";

    /**
     * The client identifier sent as X-Acrolinx-Client, here and by the Acrolinx client.
     */
    public static final String CLIENT_ID = "U2Nyb2xsQWNyb2xpbnhDb25uZWN0b3JTaWRlYmFy";

    private final ConfigurationManager configurationManager;
    private final AlxLicenseManager alxLicenseManager;
    private final UserAccessor userAccessor;
    private final SettingsManager settingsManager;
    private final ScrollProductInfoProvider scrollProductInfoProvider;

    /**
     * Forwarded requests hold the read lock; re-initialization holds the write lock, so it waits until
     * they are done with the client it closes.
     */
    private final ReadWriteLock proxyLock = new ReentrantReadWriteLock();

    public AcrolinxProxyServlet(
            ConfigurationManager configurationManager,
            AlxLicenseManager alxLicenseManager,
            UserAccessor userAccessor,
            SettingsManager settingsManager,
            ScrollProductInfoProvider scrollProductInfoProvider) {
        this.configurationManager = configurationManager;
        this.alxLicenseManager = alxLicenseManager;
        this.userAccessor = userAccessor;
        this.settingsManager = settingsManager;
        this.scrollProductInfoProvider = scrollProductInfoProvider;
    }

    @Override
    public void init(ServletConfig servletConfig) throws
                                                  ServletException {
        // ProxyServlet needs a targetUri at init. The first forwarded request replaces it with the
        // configured server url, and that change triggers re-initialization.
        Map<String, String> params = new HashMap<String, String>() {{
            put("targetUri", "http://127.0.0.1:60291");
            put("preserveCookies", "true");
        }};
        super.init(new ExtendedServletConfig(servletConfig, params));
    }

    /**
     * The client picks up JVM system properties, such as proxy settings, for outbound calls.
     */
    protected HttpClient createHttpClient(RequestConfig requestConfig) {
        return HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(requestConfig).build();
    }

    /**
     * Validates the license and proxies the request to the configured Acrolinx server.
     * Idle connections of the proxy client are closed afterwards.
     */
    @Override
    protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws
                                                                                                  ServletException,
                                                                                                  IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Received request " + servletRequest.getMethod() + " " + this.getCompleteRequestUrl(
                    servletRequest));
        }

        // Get the Acrolinx server url from the current configuration in the configuration manager
        String server = configurationManager.getConfig().getServerUrl();
        // A null or empty server url fails before the license check and before the user check.
        if (server != null && !"".equals(server)) {
            try {
                alxLicenseManager.validateLicense();
                service(servletRequest, servletResponse, server);
            } catch (LicenseException e) {
                logger.error("License error.", e);
                handleLicenseError(servletResponse, e.getText());
            } finally {
                // This runs after success, a license error or an exception. An idle time of zero
                // closes every currently idle pooled connection, so none is kept open between
                // requests.
                super.getProxyClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
            }
        } else {
            throw new ServletException("Acrolinx server is not configured.");
        }
    }

    /**
     * Updates the proxy init parameters to the current server url and timeouts, re-initializes the proxy
     * if any of them changed and forwards the request. Users not allowed to use the features get a 403.
     */
    protected void service(
            HttpServletRequest servletRequest, HttpServletResponse servletResponse, String serverUrl)
            throws ServletException, IOException {

        if (validateUser()) {
            // Reset the servlet config to target the current Acrolinx configuration
            ExtendedServletConfig servletConfig = (ExtendedServletConfig) getServletConfig();
            // One request at a time compares and updates the shared init parameters.
            synchronized (servletConfig) {
                // The flag is combined with |= so that every parameter is written; || would skip the
                // later updates once an earlier one had changed. The cast works only because init
                // wraps the config in an ExtendedServletConfig.
                boolean modified = updateInitParameter(servletConfig, "targetUri", serverUrl);

                // update other parameters as we can now
                ConfluenceHttpParameters params = settingsManager.getGlobalSettings().getConfluenceHttpParameters();
                modified |= updateInitParameter(servletConfig, "http.socket.timeout", Integer.toString(params.getConnectionTimeout()));
                modified |= updateInitParameter(servletConfig, "http.read.timeout", Integer.toString(params.getSocketTimeout()));

                if (modified) {
                    // The proxy is re-initialized only when the target or a timeout changed, so an
                    // unchanged configuration reuses the existing client. The previous client is
                    // closed first (destroy), so its connection pool is released.
                    proxyLock.writeLock().lock();
                    try {
                        super.destroy();
                        super.init(servletConfig);
                    } finally {
                        proxyLock.writeLock().unlock();
                    }
                }
            }

            proxyLock.readLock().lock();
            try {
                super.service(servletRequest, servletResponse);
            } finally {
                proxyLock.readLock().unlock();
            }
        } else {
            servletResponse.setHeader("X-Acrolinx-Connector-Response-Info", "User is not allowed to use features.");
            servletResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    /**
     * The user is only allowed to send requests to Acrolinx if he is
     * in one of the user groups defined in the Scroll Acrolinx configuration.
     */
    private boolean validateUser() {
        // Validate that the current user is allowed to send requests
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        // A request without an authenticated user is always refused.
        return currentUser != null && isCurrentUserMemberOfAcrolinxUsersGroup(currentUser);
    }

    private boolean isCurrentUserMemberOfAcrolinxUsersGroup(ConfluenceUser currentUser) {
        List<String> acrolinxUserGroups = configurationManager.getConfig().getGroups();
        List<String> userGroups = userAccessor.getGroupNames(currentUser);
        // Access needs at least one group in common. An empty configured group list denies every
        // user.
        return !Collections.disjoint(acrolinxUserGroups, userGroups);
    }

    private boolean updateInitParameter(ExtendedServletConfig servletConfig, String parameterName, String newValue) {
        // The comparison is null-safe, so null compared with null counts as unchanged.
        if (!StringUtils.equals(servletConfig.getInitParameter(parameterName), newValue)) {
            servletConfig.setInitParameter(parameterName, newValue);
            return true;
        }
        return false;
    }

    private void handleLicenseError(HttpServletResponse servletResponse, String message) throws IOException {
        servletResponse.setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        servletResponse.setContentType("application/json");
        // The response is a 500 whose JSON body has a message and an exception_type of
        // acrolinx-connector-license-problem.
        String jsonError = "{\"message\":\"" + message + "\","
                           + "\"errors\":{"
                           + "\"exception_type\":\"acrolinx-connector-license-problem\""
                           + "}}";
        servletResponse.getWriter().write(jsonError);
        servletResponse.getWriter().close();
    }

    @Override
    protected void copyRequestHeaders(HttpServletRequest servletRequest, HttpRequest proxyRequest) {
        super.copyRequestHeaders(servletRequest, proxyRequest);

        // Request uncompressed responses from the Acrolinx server
        proxyRequest.removeHeaders("Accept-Encoding");
        // Identity encoding keeps the proxied body uncompressed.
        proxyRequest.addHeader("Accept-Encoding", "identity");

        // Authenticate the request toward the Acrolinx server
        // but first remove the headers (otherwise they will be present twice)
        proxyRequest.removeHeaders("username");
        // Any username or password header sent by the browser is dropped. The Acrolinx server only
        // sees the current user's name and the configured SSO password.
        proxyRequest.removeHeaders("password");
        IntegrationConfig config = configurationManager.getConfig();
        proxyRequest.addHeader("username", AuthenticatedUserThreadLocal.getUsername());
        proxyRequest.addHeader("password", config.getSsoPassword());

        // We add a X-Acrolinx-Client header if not present in the request
        if (org.apache.commons.lang.StringUtils.isBlank(servletRequest.getHeader("X-Acrolinx-Client"))) {
            // A fixed identifier, "; " and the product version. It is added only when the caller
            // sent no client header or a blank one. A non-blank one was already copied by the
            // superclass.
            String clientId = CLIENT_ID + "; " + scrollProductInfoProvider.getVersionForAcrolinx();
            proxyRequest.addHeader("X-Acrolinx-Client", clientId);
        }
    }

    @Override
    protected void copyResponseHeaders(HttpResponse proxyResponse, HttpServletRequest servletRequest,
                                       HttpServletResponse servletResponse) {
        super.copyResponseHeaders(proxyResponse, servletRequest, servletResponse);
        // Every proxied response carries this header. The 403 path sets the same header with a
        // different text.
        servletResponse.addHeader("X-Acrolinx-Connector-Response-Info", "Response from Acrolinx Server.");
    }

    @Override
    protected void copyResponseHeader(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                      Header header) {
        String headerName = header.getName();
        String headerValue = header.getValue();
        if ("Content-Security-Policy".equalsIgnoreCase(headerName) &&
            org.apache.commons.lang.StringUtils.containsIgnoreCase(headerValue, "sandbox") &&
            !org.apache.commons.lang.StringUtils.containsIgnoreCase(headerValue, "allow-same-origin")) {
            // a sandboxing policy gets allow-same-origin added to its sandbox directive
            headerValue = headerValue.replaceAll("(?i)((?:^|;)\\s*sandbox)([^;]*)", "$1$2 allow-same-origin");
            servletResponse.addHeader(headerName, headerValue);
        } else {
            super.copyResponseHeader(servletRequest, servletResponse, header);
        }
    }

    /**
     * Logs the original and the proxied url before executing the request.
     */
    @Override
    protected HttpResponse doExecute(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                                     HttpRequest proxyRequest) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Proxying " + servletRequest.getMethod() + " " + this.getCompleteRequestUrl(
                    servletRequest) + " to " + proxyRequest.getRequestLine().getUri());
        }

        return super.doExecute(servletRequest, servletResponse, proxyRequest);
    }

    private String getCompleteRequestUrl(HttpServletRequest servletRequest) {
        String url = servletRequest.getRequestURL().toString();
        String queryString = servletRequest.getQueryString();
        if (queryString != null) {
            // The "?" is added only when a query string is present.
            url += "?" + queryString;
        }

        return url;
    }
}
