package com.k15t.scroll.acrolinx.services.config;

import com.k15t.scroll.acrolinx.model.config.SpaceConfig;

import java.util.Map;

import javax.annotation.Nullable;

public interface ConfigurationManager {


    String DEFAULT_LANGUAGE = "default";

    IntegrationConfig getConfig();

    void saveConfig(IntegrationConfig config);

    void resetConfig();

    String getDefaultGuidanceProfileId();

    void setDefaultGuidanceProfileId(String guidanceProfileId);

    void setLanguageDefaultGuidanceProfiles(Map<String, String> languageKeysMappedToGuidanceProfileIds);

    Map<String,String> getLanguageDefaultGuidanceProfiles();

    SpaceConfig loadSpaceConfiguration(String spaceKey);

    void saveSpaceConfiguration(String spaceKey, SpaceConfig spaceConfig);

    /**
     * Find the correct guidance profile id for the given space and language.
     * @param spaceKey    the space key
     * @param languageId  the language id, may be null
     * @return the guidance profile id found in the following order:
     *              - Space Config for language
     *              - Default for language (if a language is given)
     *              - Default (if no language is given)   */
    String getGuidanceProfileIdForSpace(String spaceKey, @Nullable String languageId);

}
