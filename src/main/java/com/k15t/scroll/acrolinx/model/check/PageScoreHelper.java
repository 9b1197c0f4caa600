/*
 * Keeps the outcome of Acrolinx checks as string content properties on a Confluence page, one set
 * per language key plus one set for the page itself. updateScore writes score, checked version,
 * report path and document status under keys built by getPropertyKey, then adds a new language key
 * to a comma-separated list property that getLanguageKeys reads back with null in front. The
 * getters parse these strings back into numbers, enum values and an absolute report URL. Comparing
 * the checked version with the page's current version tells a valid score from an outdated one.
 * Whether an update is running is asked of the score update service, not of the properties.
 */
package com.k15t.scroll.acrolinx.model.check;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;
import com.k15t.scroll.acrolinx.services.info.ScrollProductInfoProvider;
import com.k15t.scroll.acrolinx.services.update.AcrolinxScoreUpdateService;
import com.k15t.scroll.acrolinx.ui.proxy.AcrolinxProxyServlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores the last check result of a page per language key as content properties of the page. A
 * null language key stands for the page itself.
 */
@Component
public class PageScoreHelper {

    /**
     * Base names of the stored properties; getPropertyKey puts the plugin key in front and the
     * language key behind.
     */
    private static final String SCORE = "score";
    private static final String CHECKED_VERSION = "checked-version";
    private static final String REPORT_PATH = "report-path";
    private static final String DOCUMENT_STATUS = "document-status";
    /**
     * Holds only real language keys, comma-separated; the null entry that stands for the page
     * itself is never stored.
     */
    private static final String LANGUAGE_KEYS = "language-keys";

    @Autowired
    private ContentPropertyManager contentPropertyManager;
    @Autowired
    private PageManager pageManager;
    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;
    @Autowired
    private AcrolinxScoreUpdateService acrolinxScoreUpdateService;

    /**
     * Writes the result under the language key of the check result. Score and version are stored
     * as decimal strings and the status by its enum name, which getDocumentStatus reads back with
     * valueOf.
     */
    public void updateScore(AcrolinxCheckResult checkResult) {
        AbstractPage page = pageManager.getAbstractPage(checkResult.getConfluencePageId());
        String languageKey = checkResult.getLanguageKey();
        setProperty(page, SCORE, languageKey, String.valueOf(checkResult.getScore()));
        setProperty(page, CHECKED_VERSION, languageKey, String.valueOf(checkResult.getCheckedVersion()));
        setProperty(page, REPORT_PATH, languageKey, checkResult.getReportPath());
        setProperty(page, DOCUMENT_STATUS, languageKey, checkResult.getDocumentStatus().name());

        // getLanguageKeys always starts with null, so a null key is always found and never added;
        // only a key not yet listed rewrites the list.
        List<String> languageKeys = getLanguageKeys(page);
        if (!languageKeys.contains(languageKey)) {
            languageKeys.add(languageKey);
            // subList(1, ...) drops the leading null before joining; e.g. the list [null, de] plus
            // fr is stored as de,fr.
            setProperty(page, LANGUAGE_KEYS, null, StringUtils.join(languageKeys.subList(1, languageKeys.size()), ","));
        }
    }

    /**
     * Null first, for the page itself, then each language key a score is stored for.
     */
    public List<String> getLanguageKeys(AbstractPage page) {
        List<String> languageKeys = new ArrayList<>();
        languageKeys.add(null);
        // defaultString turns a missing property into an empty string, which split turns into no
        // entries, so a page without language scores yields just [null].
        languageKeys.addAll(Arrays.asList(StringUtils.split(StringUtils.defaultString(getProperty(page, LANGUAGE_KEYS, null)), ',')));
        return languageKeys;
    }

    /**
     * True when a score is stored for the page's current version.
     */
    public boolean hasValidScore(AbstractPage page, @Nullable String languageKey) {
        // A score counts only when it was taken from exactly the version the page has now; with no
        // checked version stored, a score is neither valid nor outdated.
        Integer checkedVersion = getCheckedVersion(page, languageKey);
        return checkedVersion != null && checkedVersion == page.getVersion();
    }

    /**
     * True when a score is stored, but the page has changed since it was checked.
     */
    public boolean hasOutdatedScore(AbstractPage page, @Nullable String languageKey) {
        Integer checkedVersion = getCheckedVersion(page, languageKey);
        return checkedVersion != null && checkedVersion != page.getVersion();
    }

    /**
     * Running updates are tracked in memory by the update service, not in page properties.
     */
    public boolean isUpdating(AbstractPage page, @Nullable String languageKey) {
        return acrolinxScoreUpdateService.isUpdating(page, languageKey);
    }

    public Integer getScore(AbstractPage page, @Nullable String languageKey) {
        // A page never checked for this key has no property, which gives null rather than a
        // number.
        String score = getProperty(page, SCORE, languageKey);
        return score == null ? null : Integer.valueOf(score);
    }

    public DocumentStatus getDocumentStatus(AbstractPage page, @Nullable String languageKey) {
        String status = getProperty(page, DOCUMENT_STATUS, languageKey);
        // valueOf accepts the stored text because updateScore writes DocumentStatus.name().
        return status == null ? null : DocumentStatus.valueOf(status);
    }

    public String getAbsoluteReportUrl(AbstractPage page, @Nullable String languageKey) {
        return convertRelativePathToAbsoluteReportUrl(getProperty(page, REPORT_PATH, languageKey));
    }

    /**
     * Reports open through the proxy servlet, which signs the user in at the Acrolinx server.
     */
    public String convertRelativePathToAbsoluteReportUrl(String relativeReportPath) {
        // The stored path is relative to the Acrolinx server URL, so putting Confluence's base URL
        // and the proxy path in front sends the request to this Confluence instance instead of to
        // the server.
        return settingsManager.getGlobalSettings().getBaseUrl() + AcrolinxProxyServlet.PROXY_SERVLET_PATH + relativeReportPath;
    }

    private Integer getCheckedVersion(AbstractPage page, String languageKey) {
        String checkedVersion = getProperty(page, CHECKED_VERSION, languageKey);
        return checkedVersion == null ? null : Integer.valueOf(checkedVersion);
    }

    private String getProperty(AbstractPage page, String name, String languageKey) {
        return contentPropertyManager.getStringProperty(page, getPropertyKey(name, languageKey));
    }

    private void setProperty(AbstractPage page, String name, String languageKey, String value) {
        contentPropertyManager.setStringProperty(page, getPropertyKey(name, languageKey), value);
    }

    private String getPropertyKey(String name, String languageKey) {
        // E.g. the score for key de is stored as com.k15t.scroll.scroll-acrolinx:score.de, and the
        // score of the page itself as com.k15t.scroll.scroll-acrolinx:score.
        return scrollProductInfoProvider.getPluginKey() + ":" + name + (languageKey == null ? "" : "." + languageKey);
    }
}
