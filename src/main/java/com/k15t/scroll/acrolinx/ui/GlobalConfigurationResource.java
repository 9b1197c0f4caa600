/*
 * A JAX-RS resource under /config/global that lets Confluence administrators read, test, save and
 * reset the global integration settings, and manage the default guidance profile and the
 * per-language profile mappings. Each endpoint runs its body through
 * restExecutionHelper.executeInTransaction and calls assertAdmin first. Both settings writes go
 * through handleSettings: it collects field errors, runs a connection test only when there are
 * none, and persists only when save is true. The stored SSO password is never sent back. Reads
 * return PASSWORD_PLACEHOLDER, and when that placeholder comes back in a write,
 * createIntegrationConfig swaps in the stored password.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.Group;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.services.client.ConnectionTestFailedException;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbFieldErrors;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbGlobalConfig;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbGuidanceProfile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/config/global")
public class GlobalConfigurationResource {

    private static final Logger logger = LoggerFactory.getLogger(GlobalConfigurationResource.class);
    /**
     * Masked value sent in place of a stored SSO password. A write that echoes it back unchanged
     * keeps the existing password.
     */
    private static final String PASSWORD_PLACEHOLDER = "••••••••";

    @Autowired
    private ConfigurationManager configurationManager;
    @Autowired
    private PermissionManager permissionManager;
    @Autowired
    private RestExecutionHelper restExecutionHelper;
    @Autowired
    private AcrolinxClientFactory acrolinxClientFactory;
    @Autowired
    private UserAccessor userAccessor;

    @GET
    @Path("/config")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSettings() {
        return restExecutionHelper.executeInTransaction(() -> {
            assertAdmin();

            IntegrationConfig config = configurationManager.getConfig();
            String acrolinxServer = config.getServerUrl();
            // A blank stored password maps to null rather than the placeholder, so the client can
            // tell that no password is set.
            String password = StringUtils.isNotBlank(config.getSsoPassword()) ? PASSWORD_PLACEHOLDER : null;
            // Groups are joined with ", ", the same format handleSettings splits on commas and
            // trims. For example, ["a", "b"] becomes "a, b".
            String groups = StringUtils.join(config.getGroups(), ", ");

            return Response.ok(new JaxbGlobalConfig(acrolinxServer, password, groups)).build();
        });
    }

    @PUT
    @Path("/config")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setSettings(JaxbGlobalConfig config) {
        return handleSettings(config, true);
    }

    /**
     * Shares handleSettings with setSettings but never saves, which is why it is allowed while the
     * instance is in read-only access mode.
     */
    @POST
    @Path("/testConfig")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ReadOnlyAccessAllowed
    public Response testSettings(JaxbGlobalConfig config) {
        return handleSettings(config, false);
    }

    /**
     * Validates groups, server URL and password, and only then tests the connection. On success it
     * saves when save is true. Validation problems are collected as field errors instead of being
     * thrown, so every invalid field is reported in one response.
     */
    private Response handleSettings(JaxbGlobalConfig config, boolean save) {
        return restExecutionHelper.executeInTransaction(() -> {
            assertAdmin();

            // groups are provided as comma-separated string
            Set<String> groups = new HashSet<>();
            List<JaxbFieldErrors.JaxbFieldError> fieldErrors = new ArrayList<>();

            if (StringUtils.isBlank(config.getGroups())) {
                fieldErrors.add(new JaxbFieldErrors.JaxbFieldError("groups", new JaxbFieldErrors.JaxbI18nError("scroll.acrolinx.ui.config.field.group.invalid")));
            } else {
                // Splits on commas and skips blank pieces. For example, "a, ,b" looks up "a" and
                // "b". The stored name is the one returned by userAccessor, and the Set drops
                // duplicates.
                for (String groupName : config.getGroups().split(",")) {
                    if (StringUtils.isNotBlank(groupName)) {
                        Group group = userAccessor.getGroup(groupName.trim());
                        if (group != null) {
                            groups.add(group.getName());
                        } else {
                            // The rejected name is HTML-escaped before it goes into the message,
                            // and it keeps its surrounding whitespace because the untrimmed value
                            // is used here.
                            fieldErrors.add(new JaxbFieldErrors.JaxbFieldError("groups", new JaxbFieldErrors.JaxbI18nError("scroll.acrolinx.ui.config.message.invalid.group.name", StringEscapeUtils.escapeHtml(groupName))));
                        }
                    }
                }
            }

            if (StringUtils.isBlank(config.getServerUrl())) {
                fieldErrors.add(new JaxbFieldErrors.JaxbFieldError("serverUrl", new JaxbFieldErrors.JaxbI18nError("scroll.acrolinx.ui.config.field.server.invalid")));
            } else {
                try {
                    // Only URI syntax is checked here. A relative string such as "abc" passes, and
                    // reachability is left to the connection test.
                    new URI(config.getServerUrl());
                } catch (URISyntaxException e) {
                    fieldErrors.add(new JaxbFieldErrors.JaxbFieldError("serverUrl", new JaxbFieldErrors.JaxbI18nError("scroll.acrolinx.ui.config.field.server.invalid")));
                }
            }

            // The placeholder itself is non-blank, so an unchanged masked password passes this
            // check.
            if (StringUtils.isBlank(config.getSsoPassword())) {
                fieldErrors.add(new JaxbFieldErrors.JaxbFieldError("ssoPassword", new JaxbFieldErrors.JaxbI18nError("scroll.acrolinx.ui.config.field.ssoPassword.invalid")));
            }

            // The connection test runs only on input that passed validation, so a malformed URL or
            // missing group never triggers a network call.
            if (fieldErrors.isEmpty()) {
                IntegrationConfig integrationConfig = createIntegrationConfig(config, groups);
                try {
                    final AcrolinxClient clientForConnectionTest = acrolinxClientFactory.createClientForConnectionTest(integrationConfig);
                    clientForConnectionTest.testConnection();
                } catch (ConnectionTestFailedException e) {
                    logger.error("Error during connection test.", e);
                    // Connection failures are reported under the serverUrl field, carrying the
                    // exception message as the i18n argument.
                    fieldErrors.add(new JaxbFieldErrors.JaxbFieldError("serverUrl", new JaxbFieldErrors.JaxbI18nError("scroll.acrolinx.ui.config.field.server.test.failed", e.getMessage())));
                }
            }

            if (fieldErrors.size() > 0) {
                // Errors come back with status 200 and a JaxbFieldErrors body, so callers must
                // inspect the body, not the status, to detect failure.
                return Response.ok(new JaxbFieldErrors(null, fieldErrors)).build();
            } else {
                if (save) {
                    // The config is rebuilt from the same inputs used for the connection test, so
                    // what is saved matches what was tested.
                    IntegrationConfig integrationConfig = createIntegrationConfig(config, groups);
                    configurationManager.saveConfig(integrationConfig);
                }
                return Response.ok().build();
            }
        });
    }

    private IntegrationConfig createIntegrationConfig(JaxbGlobalConfig config, Set<String> groups) {
        String newServerUrl = config.getServerUrl();
        // Maps the placeholder back to the currently stored password. Any other value replaces it.
        String newPassword = PASSWORD_PLACEHOLDER.equals(config.getSsoPassword()) ? configurationManager.getConfig().getSsoPassword() : config.getSsoPassword();
        // Group order comes from a HashSet and is therefore unspecified.
        List<String> newGroups = new ArrayList<>(groups);

        return IntegrationConfig.create(newServerUrl, newPassword, newGroups);
    }

    @DELETE
    @Path("/config")
    @Produces({MediaType.APPLICATION_JSON})
    public Response resetSettings() {
        return restExecutionHelper.executeInTransaction(() -> {
            assertAdmin();

            configurationManager.resetConfig();
            return Response.ok().build();
        });
    }

    @GET
    @Path("/profiles/default")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getDefaultProfile() {
        return restExecutionHelper.executeInTransaction(() -> {
            assertAdmin();
            String defaultGuidanceProfileId = configurationManager.getDefaultGuidanceProfileId();
            return Response.ok(new JaxbGuidanceProfile(defaultGuidanceProfileId)).build();
        });
    }

    @PUT
    @Path("/profiles/default")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response setDefaultProfile(JaxbGuidanceProfile defaultProfile) {
        return restExecutionHelper.executeInTransaction(() -> {
            assertAdmin();
            // The id is re-read after storing, so the response reflects what the configuration
            // manager actually holds.
            configurationManager.setDefaultGuidanceProfileId(defaultProfile.id);
            String defaultGuidanceProfileId = configurationManager.getDefaultGuidanceProfileId();
            return Response.ok(new JaxbGuidanceProfile(defaultGuidanceProfileId)).build();
        });
    }

    @GET
    @Path("/profiles/language-mappings")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLanguageDefaultProfiles() {
        return restExecutionHelper.executeInTransaction(() -> {
            assertAdmin();
            Map<String, String> languageKeysMappedToGuidanceProfileIds = configurationManager.getLanguageDefaultGuidanceProfiles();
            // Inverts the language-to-profile map. For example, {en: p1, de: p1, fr: p2} becomes
            // {p1: [en, de], p2: [fr]}.
            Map<String, Set<String>> guidanceProfileIdsMappedToLanguageKeys = new HashMap<>();
            for (Map.Entry<String, String> entry : languageKeysMappedToGuidanceProfileIds.entrySet()) {
                Set<String> languageKeys = guidanceProfileIdsMappedToLanguageKeys.computeIfAbsent(entry.getValue(), id -> new HashSet<>());
                languageKeys.add(entry.getKey());
            }
            return Response.ok(guidanceProfileIdsMappedToLanguageKeys).build();
        });
    }

    @PUT
    @Path("/profiles/language-mappings/{profileId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response setLanguageDefaultProfile(@PathParam("profileId") String guidanceProfileId, Set<String> languageKeys) {
        return restExecutionHelper.executeInTransaction(() -> {
            assertAdmin();
            Map<String, String> languageKeysMappedToGuidanceProfileIds = configurationManager.getLanguageDefaultGuidanceProfiles();
            // First removes every language currently mapped to this profile, then maps the
            // submitted keys to it. An empty set therefore clears the profile's mappings, and a
            // key mapped to another profile is moved here, since each language holds one profile.
            languageKeysMappedToGuidanceProfileIds.values().removeAll(Collections.singletonList(guidanceProfileId));
            for (String languageKey : languageKeys) {
                languageKeysMappedToGuidanceProfileIds.put(languageKey, guidanceProfileId);
            }
            configurationManager.setLanguageDefaultGuidanceProfiles(languageKeysMappedToGuidanceProfileIds);
            return Response.ok().build();
        });
    }

    private void assertAdmin() throws SecurityException, WebApplicationException {
        // Non-administrators get a SecurityException. This also covers reads, because the read
        // endpoints call it too.
        if (!permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser())) {
            throw new SecurityException("Only Confluence administrators can read or write the configuration.");
        }
    }

}
