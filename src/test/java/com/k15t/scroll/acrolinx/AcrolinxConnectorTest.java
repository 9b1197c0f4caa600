/*
 * Exercises the plugin end to end over HTTP. A Confluence server and an Acrolinx server start once
 * on free ports, and before each test the global configuration and the DOC space configuration are
 * restored. The tests call the REST endpoints, page views, the page-scores action and the proxy
 * servlet as admin, alice and bob, checking status codes and JSON bodies. call sends a request
 * with Basic authentication and returns status and body. json parses that body, and finish polls
 * an update task until it reports finished.
 */
package com.k15t.scroll.acrolinx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.cache.Cache;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;
import com.k15t.scroll.acrolinx.services.client.impl.AcrolinxAccessTokenCacheManager;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.scroll.acrolinx.ui.proxy.AcrolinxProxyServlet;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.acrolinx.AcrolinxStandIn;
import standin.confluence.ConfluenceStandIn;

/**
 * Runs the plugin in the Confluence stand-in against the Acrolinx stand-in, over HTTP.
 */
class AcrolinxConnectorTest {

    private static final String REST = "/rest/acrolinx/1.0";
    private static final String CONFIG = REST + "/config/global/config";
    private static final String TEST_CONFIG = REST + "/config/global/testConfig";
    /**
     * Shared by every Answer to parse response bodies into trees.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static Server acrolinx;
    private static ConfluenceStandIn confluence;
    private static String acrolinxUrl;
    private static String baseUrl;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port, read back from its first connector. The second
        // argument is the SSO password the server accepts, which configure then stores.
        acrolinx = AcrolinxStandIn.start(0, "secret");
        acrolinxUrl = "http://localhost:" + ((ServerConnector) acrolinx.getConnectors()[0]).getLocalPort();
        confluence = new ConfluenceStandIn();
        // baseUrl is built the same way and prefixes every call.
        baseUrl = "http://localhost:" + ((ServerConnector) confluence.start(0).getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        confluence.stop();
        acrolinx.stop();
    }

    @BeforeEach
    void configure() throws Exception {
        // An empty body marks a successful save; validation errors would come back as JSON
        // instead. Restoring here undoes changes made by other tests, such as the DELETE and the
        // upper-cased URL.
        assertEquals("", call("admin", "PUT", CONFIG, config(acrolinxUrl, "secret", "acrolinx-users")).body);
        // Re-enables DOC with en-tech for content without a language, since
        // updateFailsWithTheServersMessage replaces this mapping.
        call("admin", "PUT", REST + "/config/space/DOC", "{\"enabled\":true,\"guidanceProfileIds\":{\"default\":\"en-tech\"}}");
    }

    @Test
    void globalConfigurationIsReadTestedAndReset() throws Exception {
        JsonNode config = call("admin", "GET", CONFIG, null).json();
        assertEquals(acrolinxUrl, config.path("serverUrl").asText());
        // GET answers with the placeholder rather than the stored password.
        assertEquals("••••••••", config.path("ssoPassword").asText());
        assertEquals("acrolinx-users", config.path("groups").asText());
        // The placeholder stands for the stored password, which the connection test then uses.
        assertEquals("", call("admin", "POST", TEST_CONFIG, config(acrolinxUrl, "••••••••", "acrolinx-users")).body);
        assertTrue(call("admin", "POST", TEST_CONFIG, config(acrolinxUrl, "wrong", "acrolinx-users")).body.contains("Wrong SSO password"));
        // bob is refused reading the global configuration.
        assertEquals(403, call("bob", "GET", CONFIG, null).status);

        assertEquals(200, call("admin", "DELETE", CONFIG, null).status);
        // After DELETE the server URL reads back as JSON null.
        assertTrue(call("admin", "GET", CONFIG, null).json().path("serverUrl").isNull());
    }

    @Test
    void invalidSettingsComeBackAsFieldErrorsAndAreNotSaved() throws Exception {
        // A blank URL, a missing password and an unknown group give one field error each, in the
        // order groups, serverUrl, ssoPassword.
        JsonNode errors = call("admin", "PUT", CONFIG, config(" ", "", "acrolinx-users, no-such-group")).json().path("fieldErrors");
        assertEquals("groups", errors.get(0).path("field").asText());
        assertEquals("There is no group named  no-such-group.", errors.get(0).path("error").path("message").asText());
        assertEquals("serverUrl", errors.get(1).path("field").asText());
        assertEquals("ssoPassword", errors.get(2).path("field").asText());
        assertEquals(3, errors.size());

        // A server that can't be reached fails the connection test.
        errors = call("admin", "PUT", CONFIG, config("http://localhost:1", "secret", "acrolinx-users")).json().path("fieldErrors");
        // Errors can be matched by i18n key as well as by message.
        assertEquals("scroll.acrolinx.ui.config.field.server.test.failed", errors.get(0).path("error").path("key").asText());
        // The URL read back is still the local server's, so neither rejected PUT was stored.
        assertEquals(acrolinxUrl, call("admin", "GET", CONFIG, null).json().path("serverUrl").asText());
    }

    @Test
    void defaultProfileAndLanguageMappingsAreStored() throws Exception {
        // PUT answers with the stored default profile, and GET returns the same id.
        assertEquals("de-tech", call("admin", "PUT", REST + "/config/global/profiles/default", "{\"id\":\"de-tech\"}").json().path("id").asText());
        assertEquals("de-tech", call("admin", "GET", REST + "/config/global/profiles/default", null).json().path("id").asText());

        // Each mapping PUT sets the list of language keys for the profile id given in the path.
        call("admin", "PUT", REST + "/config/global/profiles/language-mappings/de-tech", "[\"de\",\"at\"]");
        // A language key mapped to another profile moves to it.
        call("admin", "PUT", REST + "/config/global/profiles/language-mappings/en-tech", "[\"at\"]");
        JsonNode mappings = call("admin", "GET", REST + "/config/global/profiles/language-mappings", null).json();
        // Mappings read back as a map from profile id to its array of keys.
        assertEquals("[\"de\"]", mappings.path("de-tech").toString());
        assertEquals("[\"at\"]", mappings.path("en-tech").toString());
    }

    @Test
    void guidanceProfilesAreListedForAcrolinxUsersWithCachedSignIn() throws Exception {
        // The access-token cache, keyed by user name, is read directly to see whether a sign-in
        // was reused.
        Cache<String, String> tokens = confluence.getComponent(AcrolinxAccessTokenCacheManager.class).getAccessTokenCache();
        JsonNode profiles = call("alice", "GET", REST + "/profiles", null).json();
        assertEquals("en-tech", profiles.get(0).path("id").asText());
        assertEquals("English Technical", profiles.get(0).path("displayName").asText());
        String token = tokens.get("alice");
        // The second listing must reuse alice's cached token instead of signing in again.
        call("alice", "GET", REST + "/profiles", null);
        assertEquals(token, tokens.get("alice"));
        // bob fails the group check on the profiles endpoint.
        assertEquals(403, call("bob", "GET", REST + "/profiles", null).status);

        // A token the server doesn't know is replaced by a new sign-in.
        tokens.put("alice", "unknown-token");
        assertEquals(200, call("alice", "GET", REST + "/profiles", null).status);
        // The cached token now comes from the new sign-in.
        assertNotEquals("unknown-token", tokens.get("alice"));

        // Another server URL empties the cache.
        call("admin", "PUT", CONFIG, config(acrolinxUrl.toUpperCase(), "secret", "acrolinx-users"));
        // Only the letter case of the URL changed, yet that counts as another URL and clears
        // alice's entry.
        assertNull(tokens.get("alice"));
    }

    @Test
    void spaceConfigurationKeepsOnlyChosenProfiles() throws Exception {
        JsonNode spaceConfig = call("admin", "PUT", REST + "/config/space/TEAM",
                "{\"enabled\":false,\"guidanceProfileIds\":{\"default\":\"de-tech\",\"de\":\"default\",\"fr\":\" \"}}").json();
        // Only the chosen profile is kept. "de" set to "default" and "fr" set to blank leave no
        // entry, so those languages fall to the global defaults; the space is stored disabled.
        assertEquals("{\"default\":\"de-tech\"}", spaceConfig.path("guidanceProfileIds").toString());
        // GET returns exactly what the PUT answered.
        assertEquals(spaceConfig, call("admin", "GET", REST + "/config/space/TEAM", null).json());
        // alice lacks administer permission on TEAM, so 403. An unknown space key gives 404 before
        // any permission check.
        assertEquals(403, call("alice", "GET", REST + "/config/space/TEAM", null).status);
        assertEquals(404, call("admin", "GET", REST + "/config/space/NONE", null).status);
    }

    @Test
    void guidanceProfileIsFoundBySpaceThenLanguageThenDefault() {
        // The manager is called directly, without HTTP, to test how profiles are resolved.
        ConfigurationManager configurationManager = confluence.getComponent(ConfigurationManager.class);
        configurationManager.setDefaultGuidanceProfileId("en-marketing");
        configurationManager.setLanguageDefaultGuidanceProfiles(ImmutableMap.of("de", "de-tech", "fr", "en-tech"));
        configurationManager.saveSpaceConfiguration("OTHER", new SpaceConfig(true, ImmutableMap.of("default", "en-tech", "fr", "de-tech")));

        // Case by case: no language gives OTHER's own default. fr takes OTHER's entry over the
        // global fr mapping. de, absent in OTHER, comes from the global mapping. it, mapped
        // nowhere, gives null instead of the global default. An unknown space with no language
        // falls to the global default.
        assertEquals("en-tech", configurationManager.getGuidanceProfileIdForSpace("OTHER", null));
        assertEquals("de-tech", configurationManager.getGuidanceProfileIdForSpace("OTHER", "fr"));
        assertEquals("de-tech", configurationManager.getGuidanceProfileIdForSpace("OTHER", "de"));
        assertNull(configurationManager.getGuidanceProfileIdForSpace("OTHER", "it"));
        assertEquals("en-marketing", configurationManager.getGuidanceProfileIdForSpace("NONE", null));
    }

    @Test
    void scoreUpdateStoresScoresThatPagesShow() throws Exception {
        // Updates the whole DOC space and polls it to the end. Progress reaches 100 and the final
        // message is the one for page Roadmap.
        JsonNode task = finish(call("alice", "POST", REST + "/scores/update?spaceKey=DOC", null).json());
        assertEquals(100, task.path("progress").asInt());
        assertEquals("Checking page Roadmap", task.path("message").asText());
        // Alice may not view page 1003: it is checked, but not in her results.
        JsonNode results = task.path("result").path("results");
        // Two results remain for alice, 1001 first. Its report URI points into the proxy servlet
        // under /output/ on the Confluence base URL.
        assertEquals(2, results.size());
        assertEquals(1001, results.get(0).path("pageId").asLong());
        assertTrue(results.get(0).path("reportUri").asText().startsWith(baseUrl + AcrolinxProxyServlet.PROXY_SERVLET_PATH + "/output/"));
        assertEquals("RED", results.get(0).path("documentStatus").asText());
        assertEquals("GREEN", results.get(1).path("documentStatus").asText());
        // admin sees page 1003 checked, while alice's status request for it is refused.
        assertTrue(call("admin", "GET", REST + "/scores/page/1003", null).json().path("isChecked").asBoolean());
        assertEquals(403, call("alice", "GET", REST + "/scores/page/1003", null).status);

        // The status of page 1001 agrees with the update's result. The page view carries the same
        // score and report URL as ajs meta tags.
        JsonNode status = call("alice", "GET", REST + "/scores/page/1001", null).json();
        assertFalse(status.path("isOutdated").asBoolean());
        assertEquals(results.get(0).path("score"), status.path("score"));
        String view = call("alice", "GET", "/pages/viewpage.action?pageId=1001", null).body;
        assertTrue(view.contains("<meta name=\"ajs-k15t-acrolinx-score\" content=\"" + status.path("score") + "\">"));
        assertTrue(view.contains("<meta name=\"ajs-k15t-acrolinx-report-url\" content=\"" + status.path("reportUri").asText() + "\">"));

        // Raising the page's version makes its stored score outdated. The status then reports
        // checked and outdated with a null score, and the view has the outdated tag but no score
        // tag.
        Page page = confluence.getComponent(PageManager.class).getPage(1002);
        page.setVersion(page.getVersion() + 1);
        status = call("alice", "GET", REST + "/scores/page/1002", null).json();
        assertTrue(status.path("isOutdated").asBoolean() && status.path("isChecked").asBoolean());
        assertTrue(status.path("score").isNull());
        view = call("alice", "GET", "/pages/viewpage.action?pageId=1002", null).body;
        assertTrue(view.contains("<meta name=\"ajs-k15t-acrolinx-is-outdated\" content=\"true\">"));
        assertFalse(view.contains("ajs-k15t-acrolinx-score"));

        // Page 2001's view reports Acrolinx off, while the DOC space home reports it on. Each tag
        // is the last element before </head>.
        assertTrue(call("alice", "GET", "/pages/viewpage.action?pageId=2001", null).body
                .contains("<meta name=\"ajs-k15t-acrolinx-enabled-in-space\" content=\"false\">\n</head>"));
        assertTrue(call("alice", "GET", "/display/DOC", null).body
                .contains("<meta name=\"ajs-k15t-acrolinx-enabled-in-space\" content=\"true\">\n</head>"));
    }

    @Test
    void cancelledUpdateEndsCancelled() throws Exception {
        // The update is cancelled right after it starts; it still finishes, marked cancelled and
        // with no result.
        String taskId = call("alice", "POST", REST + "/scores/update?spaceKey=DOC", null).json().path("id").asText();
        assertEquals(200, call("alice", "DELETE", REST + "/tasks/" + taskId, null).status);
        JsonNode task = finish(call("alice", "GET", REST + "/tasks/" + taskId, null).json());
        assertTrue(task.path("cancelled").asBoolean());
        assertTrue(task.path("result").isNull());
        // An unknown task id gives 404, and bob can't start an update at all.
        assertEquals(404, call("alice", "GET", REST + "/tasks/unknown", null).status);
        assertEquals(403, call("bob", "POST", REST + "/scores/update?spaceKey=DOC", null).status);
    }

    @Test
    void updateFailsWithTheServersMessage() throws Exception {
        // DOC's fr entry now names a profile id the Acrolinx server doesn't know; configure
        // restores the mapping for later tests.
        call("admin", "PUT", REST + "/config/space/DOC", "{\"enabled\":true,\"guidanceProfileIds\":{\"fr\":\"unknown\"}}");
        // With pageId given, only page 1001 is checked, in fr.
        JsonNode task = finish(call("alice", "POST", REST + "/scores/update?pageId=1001&languageKey=fr", null).json());
        assertTrue(task.path("hasFailed").asBoolean());
        // The failed task's message carries the server's own text.
        assertEquals("Unknown guidance profile: No guidance profile with id unknown.", task.path("failureMessage").path("message").asText());
        // Starting an update for an unknown page id answers 404.
        assertEquals(404, call("alice", "POST", REST + "/scores/update?pageId=9", null).status);
    }

    @Test
    void pageScoresTabIsForAcrolinxUsersOnly() throws Exception {
        assertTrue(call("alice", "GET", "/plugins/alx/page-scores.action?key=DOC", null).body.contains("<h1>Page Scores</h1>"));
        assertEquals(403, call("bob", "GET", "/plugins/alx/page-scores.action?key=DOC", null).status);
    }

    @Test
    void proxyForwardsOnlyWithLicence() throws Exception {
        String signIn = AcrolinxProxyServlet.PROXY_SERVLET_PATH + "/api/v1/auth/sign-ins";
        // Without a valid licence, the proxy answers 500 with a licence-problem marker in the
        // body.
        Answer refused = call("alice", "POST", signIn, null);
        assertEquals(500, refused.status);
        assertTrue(refused.body.contains("acrolinx-connector-license-problem"));

        AlxLicenseManager alxLicenseManager = confluence.getComponent(AlxLicenseManager.class);
        // Reflection swaps the licence manager for a mock whose licence is valid. finally puts the
        // original back so later tests see it unchanged.
        Field licenseManager = AlxLicenseManager.class.getDeclaredField("pluginLicenseManager");
        licenseManager.setAccessible(true);
        Object marketplace = licenseManager.get(alxLicenseManager);
        PluginLicense licence = mock(PluginLicense.class);
        when(licence.isValid()).thenReturn(true);
        PluginLicenseManager licensed = mock(PluginLicenseManager.class);
        when(licensed.getLicense()).thenReturn(Optional.of(licence));
        licenseManager.set(alxLicenseManager, licensed);
        try {
            // The server signs alice in only with the SSO headers and the client id the proxy adds.
            assertEquals("alice", call("alice", "POST", signIn, null).json().path("data").path("userId").asText());
            // The report URI of a fresh update is fetched through the proxy, by its path relative
            // to baseUrl.
            String reportUri = finish(call("alice", "POST", REST + "/scores/update?pageId=1001", null).json())
                    .path("result").path("results").get(0).path("reportUri").asText();
            Answer scorecard = call("alice", "GET", reportUri.substring(baseUrl.length()), null);
            assertTrue(scorecard.body.contains("<h1>Scorecard</h1>"));
            // The proxied scorecard carries this Content-Security-Policy header.
            assertEquals("sandbox allow-scripts allow-same-origin; default-src 'self'", scorecard.connection.getHeaderField("Content-Security-Policy"));
            // Even with a valid licence, bob is refused by the proxy.
            assertEquals(403, call("bob", "POST", signIn, null).status);
        } finally {
            licenseManager.set(alxLicenseManager, marketplace);
        }
    }

    /**
     * Inserts the arguments into the JSON as they are, so they must not contain quotes or
     * backslashes.
     */
    private static String config(String serverUrl, String ssoPassword, String groups) {
        return "{\"serverUrl\":\"" + serverUrl + "\",\"ssoPassword\":\"" + ssoPassword + "\",\"groups\":\"" + groups + "\"}";
    }

    private static JsonNode finish(JsonNode task) throws Exception {
        // Polls at most 100 times, 200 ms apart, so about 20 seconds. It returns the last state
        // even if unfinished, and callers then assert on its fields.
        for (int i = 0; i < 100 && !task.path("finished").asBoolean(); i++) {
            Thread.sleep(200);
            // Polls as alice, who passes the group check in TasksResource.
            task = call("alice", "GET", REST + "/tasks/" + task.path("id").asText(), null).json();
        }
        return task;
    }

    private static Answer call(String user, String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        // Basic authentication with only the user name before the colon.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and above are read from the error stream, so refused calls still return
        // their body.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // A missing stream reads as empty. The \A delimiter makes the whole body one token,
            // and an empty body gives "".
            Scanner body = new Scanner(in == null ? new java.io.ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
            return new Answer(status, body.hasNext() ? body.next() : "", connection);
        }
    }

    private static class Answer {
        private final int status;
        private final String body;
        private final HttpURLConnection connection;

        private Answer(int status, String body, HttpURLConnection connection) {
            this.status = status;
            this.body = body;
            this.connection = connection;
        }

        /**
         * Parses the body as JSON; use it only on responses that carry JSON.
         */
        private JsonNode json() throws Exception {
            return objectMapper.readTree(body);
        }
    }
}
