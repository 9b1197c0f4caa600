/*
 * Renders ajs-k15t-acrolinx-* meta tags into the page head, for client code to read. The space key
 * comes from the page in the action's web interface context, or else from the context's "spacekey"
 * entry. With no space key the panel returns an empty string. For a page, it emits flags for each
 * language key, and adds score, report URL and document status only when a score is current.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.model.AbstractWebPanel;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.model.config.SpaceConfig;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Delivers HTML meta tags with space and page specific score information.
 **/
public class PageScoreWebPanel extends AbstractWebPanel {

    @Autowired
    private PageScoreHelper pageScoreHelper;
    @Autowired
    private ConfigurationManager configurationManager;

    public PageScoreWebPanel(PluginAccessor pluginAccessor) {
        super(pluginAccessor);
    }

    @Override
    public String getHtml(Map<String, Object> context) {

        final StringBuilder result = new StringBuilder();
        final AbstractPage page = getCurrentPageFromContext(context);

        String spaceKey = page != null ? page.getSpaceKey() : (String) context.get("spacekey");

        if (StringUtils.isNotBlank(spaceKey)) {

            SpaceConfig spaceConfig = configurationManager.loadSpaceConfiguration(spaceKey);
            // Enabled needs the space switch on and a guidance profile, either the space's own
            // profile for the default language or the global default.
            boolean enabled = spaceConfig.isEnabledInSpace() && (spaceConfig.getGuidanceProfileId(ConfigurationManager.DEFAULT_LANGUAGE) != null || configurationManager.getDefaultGuidanceProfileId() != null);

            result.append("<meta name=\"ajs-k15t-acrolinx-enabled-in-space\" content=\"" + enabled + "\">\n");
            // The enabled tag is written for space views too, but per-language tags need both a
            // page and an enabled space.
            if (page != null && enabled) {

                List<String> languageKeys = pageScoreHelper.getLanguageKeys(page);
                for (String languageKey : languageKeys) {
                    // A null language key yields unsuffixed tag names. A key such as "de" gives
                    // names like ajs-k15t-acrolinx-score-de.
                    String suffix = languageKey == null ? "" : "-" + languageKey;
                    boolean isUpdating = pageScoreHelper.isUpdating(page, languageKey);
                    boolean isOutdated = pageScoreHelper.hasOutdatedScore(page, languageKey);
                    // An outdated score still counts as checked, so a page can be checked and
                    // outdated at the same time.
                    boolean isChecked = isOutdated || pageScoreHelper.hasValidScore(page, languageKey);

                    result.append("<meta name=\"ajs-k15t-acrolinx-is-updating" + suffix + "\" content=\"" + isUpdating + "\">\n");
                    result.append("<meta name=\"ajs-k15t-acrolinx-is-outdated" + suffix + "\" content=\"" + isOutdated + "\">\n");
                    result.append("<meta name=\"ajs-k15t-acrolinx-is-checked" + suffix + "\" content=\"" + isChecked + "\">\n");
                    // Score details are emitted only for a checked score that is not outdated, so
                    // stale values never reach the page.
                    if (isChecked && !isOutdated) {
                        result.append("<meta name=\"ajs-k15t-acrolinx-score" + suffix + "\" content=\"" + pageScoreHelper.getScore(page, languageKey) + "\">\n");
                        result.append("<meta name=\"ajs-k15t-acrolinx-report-url" + suffix + "\" content=\"" + pageScoreHelper.getAbsoluteReportUrl(page, languageKey) + "\">\n");
                        result.append("<meta name=\"ajs-k15t-acrolinx-document-status" + suffix + "\" content=\"" + pageScoreHelper.getDocumentStatus(page, languageKey) + "\">\n");
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * Returns null when there is no action or no web interface context, which makes getHtml fall
     * back to the "spacekey" entry.
     */
    private AbstractPage getCurrentPageFromContext(final Map<String, Object> context) {
        ConfluenceActionSupport action = (ConfluenceActionSupport) context.get("action");
        if (action != null) {
            WebInterfaceContext wic = action.getWebInterfaceContext();
            return wic != null ? wic.getPage() : null ;
        } else {
            return null;
        }
    }
}
