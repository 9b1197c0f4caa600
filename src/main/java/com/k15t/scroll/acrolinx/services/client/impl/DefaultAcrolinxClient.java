/*
 * Implements the Acrolinx client over Apache HttpClient and Jackson. Each API call goes through
 * send, which attaches an access token from getAccessToken, either cached per user name or fetched
 * by signIn, and then through execute, which adds the client signature header and parses the body
 * as JSON. performCheck submits the page content, polls the result link until the server stops
 * answering with progress, and maps score, status and scorecard link into a check result. Error
 * statuses surface as IllegalStateException from Answer.getJson, and I/O failures as
 * UncheckedIOException.
 */
package com.k15t.scroll.acrolinx.services.client.impl;

import com.atlassian.cache.Cache;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.k15t.scroll.acrolinx.model.check.DocumentStatus;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.client.ConnectionTestFailedException;
import com.k15t.scroll.acrolinx.services.client.GuidanceProfile;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;
import com.k15t.scroll.acrolinx.services.task.scm.ExecutionInterruptedException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Speaks the Acrolinx Platform API v1. Signs in with single sign-on: the user name and the
 * configured SSO password are sent as headers, and the access token is used for every later call.
 */
public class DefaultAcrolinxClient implements AcrolinxClient {

    /**
     * One mapper serves every instance, both for building request bodies and for parsing answers.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final HttpClient httpClient;
    private final IntegrationConfig config;
    private final String username;
    private final String clientSignature;
    /**
     * Maps user name to access token; null for clients made for a connection test.
     */
    private final Cache<String, String> accessTokenCache;

    /**
     * Without an access token cache, every client signs in anew.
     */
    DefaultAcrolinxClient(HttpClient httpClient, IntegrationConfig config, String username, String clientSignature,
            @Nullable Cache<String, String> accessTokenCache) {
        this.httpClient = httpClient;
        this.config = config;
        this.username = username;
        this.clientSignature = clientSignature;
        this.accessTokenCache = accessTokenCache;
    }

    @Override
    public void testConnection() throws ConnectionTestFailedException {
        // Only a sign-in is tried; error statuses, blank tokens and I/O failures all arrive as
        // RuntimeException and are rewrapped with their message.
        try {
            signIn();
        } catch (RuntimeException e) {
            throw new ConnectionTestFailedException(e.getMessage(), e);
        }
    }

    @Override
    public List<GuidanceProfile> getAvailableGuidanceProfiles() {
        // path() never returns null, so a missing data or guidanceProfiles node gives an empty
        // list instead of an error.
        JsonNode capabilities = send(new HttpGet(config.getServerUrl() + "/api/v1/checking/capabilities"));
        List<GuidanceProfile> profiles = new ArrayList<>();
        for (JsonNode profile : capabilities.path("data").path("guidanceProfiles")) {
            // A missing id or displayName becomes an empty string through asText.
            profiles.add(new GuidanceProfile(profile.path("id").asText(), profile.path("displayName").asText()));
        }
        return profiles;
    }

    @Override
    public AcrolinxCheckResult performCheck(@Nullable String guidanceProfileId, String title, String content,
            long confluencePageId, int pageVersion, @Nullable String languageKey) {
        // The body holds the HTML content, batch check options with the profile id only when one
        // is given, and the title as the document reference.
        ObjectNode check = objectMapper.createObjectNode().put("content", content);
        ObjectNode checkOptions = check.putObject("checkOptions").put("contentFormat", "HTML").put("checkType", "batch");
        if (guidanceProfileId != null) {
            checkOptions.put("guidanceProfileId", guidanceProfileId);
        }
        check.putObject("document").put("reference", title);
        HttpPost submit = new HttpPost(config.getServerUrl() + "/api/v1/checking/checks");
        submit.setEntity(new StringEntity(check.toString(), ContentType.APPLICATION_JSON));
        // The submit answer only carries the link to poll; a missing link gives an empty string.
        String resultUrl = send(submit).path("links").path("result").asText();

        // The server answers with progress until the check is done.
        JsonNode result = send(new HttpGet(resultUrl));
        while (result.has("progress")) {
            try {
                // retryAfter is in seconds and defaults to 1 when absent; e.g. retryAfter 3 waits
                // 3000 ms before the next poll.
                Thread.sleep(result.path("progress").path("retryAfter").asLong(1) * 1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and throws the exception that AbstractTask.run turns
                // into CANCELLED, which is how cancelling a running update ends this loop.
                Thread.currentThread().interrupt();
                throw new ExecutionInterruptedException();
            }
            result = send(new HttpGet(resultUrl));
        }

        JsonNode data = result.path("data");
        // The scorecard link comes back absolute; removing the server URL in front leaves the
        // relative path that PageScoreHelper later puts behind the proxy. A link with any other
        // prefix is kept whole.
        String reportPath = StringUtils.removeStart(data.path("reports").path("scorecard").path("link").asText(), config.getServerUrl());
        // A missing score reads as 0, and a missing or unknown status as UNKNOWN.
        return new AcrolinxCheckResult(confluencePageId, pageVersion, data.path("quality").path("score").asInt(),
                reportPath, DocumentStatus.fromQualityStatus(data.path("quality").path("status").asText()), languageKey);
    }

    /**
     * Sends the request with the user's access token. A cached token the server refuses is
     * dropped, and the request is sent once more after a new sign-in.
     */
    private JsonNode send(HttpRequestBase request) {
        request.setHeader("X-Acrolinx-Auth", getAccessToken());
        Answer answer = execute(request);
        // Only a 401 with a cache triggers the retry, because a cached token may have expired,
        // whereas without a cache getAccessToken has just signed in. The same request, body
        // included, is sent again, and the second answer is used whatever its status.
        if (answer.status == HttpStatus.SC_UNAUTHORIZED && accessTokenCache != null) {
            accessTokenCache.remove(username);
            request.setHeader("X-Acrolinx-Auth", getAccessToken());
            answer = execute(request);
        }
        return answer.getJson();
    }

    private String getAccessToken() {
        if (accessTokenCache == null) {
            return signIn();
        }
        // The cache is keyed by user name, so all clients of one user share one token.
        String accessToken = accessTokenCache.get(username);
        if (accessToken == null) {
            accessToken = signIn();
            accessTokenCache.put(username, accessToken);
        }
        return accessToken;
    }

    private String signIn() {
        HttpPost signIn = new HttpPost(config.getServerUrl() + "/api/v1/auth/sign-ins");
        signIn.setHeader("username", username);
        // Only the user name differs between users; the password comes from the configuration.
        signIn.setHeader("password", config.getSsoPassword());
        // getJson throws on an error status before any token is looked for.
        JsonNode data = execute(signIn).getJson().path("data");
        // Older servers name the token authToken.
        String accessToken = data.path("accessToken").asText(data.path("authToken").asText());
        if (StringUtils.isBlank(accessToken)) {
            throw new IllegalStateException("The Acrolinx server did not sign in " + username + ".");
        }
        return accessToken;
    }

    private Answer execute(HttpRequestBase request) {
        request.setHeader("X-Acrolinx-Client", clientSignature);
        try {
            HttpResponse response = httpClient.execute(request);
            // No body or a blank one becomes MissingNode, so callers' path() chains give empty
            // values instead of a parse error.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            return new Answer(response.getStatusLine().getStatusCode(),
                    StringUtils.isBlank(body) ? MissingNode.getInstance() : objectMapper.readTree(body));
        } catch (IOException e) {
            // Rewrapped unchecked so the interface methods need no throws clause; testConnection
            // catches it as a RuntimeException.
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    /**
     * Status and parsed body of one HTTP exchange, kept apart so send can look at the status
     * before the body is judged.
     */
    private static class Answer {
        private final int status;
        private final JsonNode json;

        private Answer(int status, JsonNode json) {
            this.status = status;
            this.json = json;
        }

        /**
         * Throws with the server's title and detail when the server answered with an error.
         */
        private JsonNode getJson() {
            // Every 4xx and 5xx status throws; e.g. a 400 whose error has title and detail gives
            // "title: detail", and one without a title names the status.
            if (status >= HttpStatus.SC_BAD_REQUEST) {
                JsonNode error = json.path("error");
                throw new IllegalStateException(error.has("title")
                        ? error.path("title").asText() + ": " + error.path("detail").asText()
                        : "The Acrolinx server answered with status " + status + ".");
            }
            return json;
        }
    }
}
