/*
 * Stores the integration settings, default guidance profiles and per-space settings in Bandana,
 * and resolves which guidance profile applies to a space and language. Global values share one
 * fixed plugin context; space values use a Confluence context per space key. The integration
 * config is read through a single-entry cluster cache whose loader is loadConfig, and saveConfig
 * and resetConfig write Bandana first and then drop that entry so the next getConfig reloads.
 * Changing the server URL also empties the access token cache.
 */
package com.k15t.scroll.acrolinx.services.config.impl;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;
import com.k15t.scroll.acrolinx.services.client.impl.AcrolinxAccessTokenCacheManager;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultConfigurationManager implements ConfigurationManager  {

    private static final Logger logger = LoggerFactory.getLogger(DefaultConfigurationManager.class);
    private static final String CACHE_NAME = DefaultConfigurationManager.class.getName();
    /**
     * The only key ever used with configCache; the loader ignores the key and always builds the
     * same config.
     */
    private static final String CACHE_KEY_INTEGRATION_CONFIG = "integration-config";

    static final String KEY_SERVER_ADDRESS = "com.k15t.scroll.scroll-acrolinx:acrolinx-server";
    static final String KEY_SSO_PASSWORD = "com.k15t.scroll.scroll-acrolinx:sso-password";
    static final String KEY_GROUP_NAMES = "com.k15t.scroll.scroll-acrolinx:acrolinx-users-groups";
    static final String KEY_DEFAULT_GUIDANCE_PROFILE = "com.k15t.scroll.scroll-acrolinx:default-guidance-profile";
    static final String KEY_LANGUAGE_DEFAULT_GUIDANCE_PROFILES = "com.k15t.scroll.scroll-acrolinx:language-default-guidance-profiles";
    private static final String KEY_SPACE_ENABLED = "com.k15t.scroll.scroll-acrolinx:enabled";
    private static final String KEY_SPACE_PROFILES = "com.k15t.scroll.scroll-acrolinx:guidance-profile-mappings";
    /**
     * Used both as the space-mapping key for lookups without a language and as a value that
     * saveSpaceConfiguration drops instead of storing.
     */
    private static final String DUMMY_KEY_DEFAULT_PROFILE = "default";
    static final BandanaContext BANDANA_CONTEXT = new KeyedBandanaContext() {
        public String getContextKey() {
            return "com.k15t.scroll.scroll-acrolinx";
        }

        public BandanaContext getParentContext() {
            return null;
        }

        public boolean hasParentContext() {
            return false;
        }
    };

    @Autowired
    private BandanaManager bandanaManager;

    @Autowired
    private CacheFactory cacheFactory;

    @Autowired
    private AcrolinxAccessTokenCacheManager accessTokenCacheManager;

    private Cache<String, IntegrationConfig> configCache;


    @PostConstruct
    public void initialize() {
        // Holds at most one entry, expiring an hour after it is written; other nodes are told to
        // drop their copy rather than receive the new value.
        final CacheSettingsBuilder settingsBuilder = new CacheSettingsBuilder()
                .remote()
                .maxEntries(1)
                .expireAfterWrite(1, TimeUnit.HOURS)
                .replicateAsynchronously()
                .replicateViaInvalidation();

        configCache =
                cacheFactory.getCache(CACHE_NAME, key -> loadConfig(), settingsBuilder.build());

        // Clearing at startup drops any entry cached earlier in the cluster, so the first
        // getConfig reads Bandana.
        configCache.removeAll();
    }

    @PreDestroy
    public void destroy() {
        configCache.removeAll();
    }

    @Override
    public IntegrationConfig getConfig() {
        // A miss runs loadConfig, so the result is never null but may be an invalid config.
        return configCache.get(CACHE_KEY_INTEGRATION_CONFIG);
    }

    IntegrationConfig loadConfig() {
        logger.debug("Loading config from database.");

        String serverUrl = loadServerUrl();
        String ssoPassword = loadSsoPassword();
        List<String> groups = loadGroups();

        final IntegrationConfig config;
        // All three values must be present for a valid config; a stored URL and password with no
        // groups yields createInvalid with those two values and an empty list. A stored URL that
        // URI cannot parse makes create throw, and that reaches getConfig.
        if (StringUtils.isNotBlank(serverUrl) && StringUtils.isNotBlank(ssoPassword) && !groups.isEmpty()) {
            config = IntegrationConfig.create(serverUrl, ssoPassword, groups);
        } else {
            config = IntegrationConfig.createInvalid(serverUrl, ssoPassword, groups);
        }

        return config;
    }

    private String loadServerUrl() {
        return (String) bandanaManager.getValue(BANDANA_CONTEXT, KEY_SERVER_ADDRESS);
    }

    private String loadSsoPassword() {
        String encoded = (String) bandanaManager.getValue(BANDANA_CONTEXT, KEY_SSO_PASSWORD);
        // saveConfig stores the password as Base64 of its UTF-8 bytes; this reverses that, and an
        // absent value stays null.
        return encoded != null ? org.apache.commons.codec.binary.StringUtils
                .newStringUtf8(Base64.decodeBase64(encoded))
                : null;
    }

    private List<String> loadGroups() {
        final Object o = bandanaManager.getValue(BANDANA_CONTEXT, KEY_GROUP_NAMES);
        // When nothing is stored a new empty list is returned, so loadConfig can call isEmpty
        // without a null check.
        return o != null ? (List<String>) o : new ArrayList<>();
    }


    @Override
    public void saveConfig(IntegrationConfig config) {
        // An invalid config makes Validate throw IllegalArgumentException before anything is
        // written.
        Validate.isTrue(config.isValid());

        final String oldServerUrl = loadServerUrl();
        // Also true on the first save, when no URL is stored yet and the old value is null.
        if (!StringUtils.equals(oldServerUrl, config.getServerUrl())) {
            // The server has been changed - the cached access tokens no longer apply.
            accessTokenCacheManager.getAccessTokenCache().removeAll();
        }

        bandanaManager.setValue(BANDANA_CONTEXT, KEY_SERVER_ADDRESS, config.getServerUrl());

        String encoded = Base64.encodeBase64String(org.apache.commons.codec.binary.StringUtils.getBytesUtf8(config.getSsoPassword()));
        bandanaManager.setValue(BANDANA_CONTEXT, KEY_SSO_PASSWORD, encoded);

        bandanaManager.setValue(BANDANA_CONTEXT, KEY_GROUP_NAMES, new ArrayList<>(config.getGroups()));

        // Dropped only after all three writes, so the reload triggered by the next getConfig sees
        // the new values.
        configCache.remove(CACHE_KEY_INTEGRATION_CONFIG);
    }

    @Override
    public void resetConfig() {
        bandanaManager.removeValue(BANDANA_CONTEXT, KEY_SERVER_ADDRESS);
        bandanaManager.removeValue(BANDANA_CONTEXT, KEY_SSO_PASSWORD);
        bandanaManager.removeValue(BANDANA_CONTEXT, KEY_GROUP_NAMES);

        // The next getConfig then builds an invalid config with null URL and password and no
        // groups; guidance profile settings and cached access tokens stay as they are.
        configCache.remove(CACHE_KEY_INTEGRATION_CONFIG);
    }

    @Override
    public String getDefaultGuidanceProfileId() {
        return (String) bandanaManager.getValue(BANDANA_CONTEXT, KEY_DEFAULT_GUIDANCE_PROFILE);
    }

    @Override
    public void setDefaultGuidanceProfileId(String guidanceProfileId) {
        bandanaManager.setValue(BANDANA_CONTEXT, KEY_DEFAULT_GUIDANCE_PROFILE, guidanceProfileId);
    }

    @Override
    public Map<String, String> getLanguageDefaultGuidanceProfiles() {
        // When nothing is stored a fresh HashMap is returned; changes to it are kept only if
        // passed to setLanguageDefaultGuidanceProfiles.
        Map<String, String> ret = (Map<String, String>) bandanaManager.getValue(BANDANA_CONTEXT, KEY_LANGUAGE_DEFAULT_GUIDANCE_PROFILES);
        if (ret == null) {
            ret = new HashMap<>();
        }
        return ret;
    }

    @Override
    public void setLanguageDefaultGuidanceProfiles(Map<String, String> languageKeysMappedToGuidanceProfileIds) {
        bandanaManager.setValue(BANDANA_CONTEXT, KEY_LANGUAGE_DEFAULT_GUIDANCE_PROFILES, languageKeysMappedToGuidanceProfileIds);
    }

    @Override
    public SpaceConfig loadSpaceConfiguration(String spaceKey) {
        // The false argument keeps the lookup inside the space context instead of falling back to
        // parent contexts; a missing flag counts as disabled, while missing mappings are passed on
        // as null.
        Boolean enabled = (Boolean) bandanaManager.getValue(getSpaceContext(spaceKey), KEY_SPACE_ENABLED, false);
        Map<String, String> guidanceProfileIds = (Map<String, String>) bandanaManager.getValue(getSpaceContext(spaceKey), KEY_SPACE_PROFILES, false);

        if (enabled == null) {
            enabled = false;
        }

        return new SpaceConfig(enabled,  guidanceProfileIds);
    }

    @Override
    public void saveSpaceConfiguration(String spaceKey, SpaceConfig spaceConfig) {
        bandanaManager.setValue(getSpaceContext(spaceKey), KEY_SPACE_ENABLED, spaceConfig.isEnabledInSpace());
        Map<String,String> profileMappings = new HashMap<>();
        for (Map.Entry<String, String> entry : spaceConfig.getGuidanceProfileIds().entrySet()) {
            // Blank values and the value "default" are dropped; for example {en=p1, de="",
            // fr=default} stores only {en=p1}.
            if (StringUtils.isNotBlank(entry.getValue()) && !DUMMY_KEY_DEFAULT_PROFILE.equals(entry.getValue())) {
                profileMappings.put(entry.getKey(), entry.getValue());
            }
        }
        // If nothing is left the key is removed rather than storing an empty map, so a later load
        // passes null mappings.
        if (profileMappings.isEmpty()) {
            bandanaManager.removeValue(getSpaceContext(spaceKey), KEY_SPACE_PROFILES);
        } else {
            bandanaManager.setValue(getSpaceContext(spaceKey), KEY_SPACE_PROFILES, profileMappings);
        }
    }

    @Override
    public String getGuidanceProfileIdForSpace(String spaceKey, @Nullable String languageId) {
        SpaceConfig spaceConfig = loadSpaceConfiguration(spaceKey);
        String profileId = spaceConfig.getGuidanceProfileId(languageId == null ? DUMMY_KEY_DEFAULT_PROFILE : languageId);
        if (StringUtils.isNotBlank(profileId)) {
            return profileId;
        }
        // Without a language the space mapping under the key "default" is tried first. With a
        // language whose space mapping is blank, the language default is returned even if null;
        // for example "de" with no space or language mapping yields null, not the global default.
        if (languageId != null) {
            return getLanguageDefaultGuidanceProfiles().get(languageId);
        }
        return getDefaultGuidanceProfileId();
    }

    private BandanaContext getSpaceContext(String spaceKey) {
        return new ConfluenceBandanaContext(spaceKey);
    }

}
