package com.k15t.scroll.acrolinx.model.config;

import java.util.Collections;
import java.util.Map;

/**
 * A space's Acrolinx settings: whether the space is enabled, and the guidance profile id per
 * language key ("default" for content without a language).
 */
public class SpaceConfig {

    private final boolean enabledInSpace;
    private final Map<String, String> guidanceProfileIds;

    public SpaceConfig(boolean enabledInSpace, Map<String, String> guidanceProfileIds) {
        this.enabledInSpace = enabledInSpace;
        this.guidanceProfileIds = guidanceProfileIds == null ? Collections.emptyMap() : guidanceProfileIds;
    }

    public boolean isEnabledInSpace() {
        return enabledInSpace;
    }

    public Map<String, String> getGuidanceProfileIds() {
        return guidanceProfileIds;
    }

    public String getGuidanceProfileId(String languageKeyOrDefault) {
        return guidanceProfileIds.get(languageKeyOrDefault);
    }
}
