/*
 * Immutable record of one check of a Confluence page: which page and version were checked, the
 * resulting score, where the report is, the document status and the language. The constructor
 * stores its arguments without any check, so the string and status fields may be null, and
 * toString then prints them as null.
 */
package com.k15t.scroll.acrolinx.services.client;

import com.k15t.scroll.acrolinx.model.check.DocumentStatus;

public class AcrolinxCheckResult {
    private final long confluencePageId;
    /**
     * Page version number the check ran against; the page id alone does not say which revision was
     * checked.
     */
    private final int checkedVersion;
    private final int score;
    private final String reportPath;

    private final DocumentStatus documentStatus;
    private final String languageKey;

    public AcrolinxCheckResult(long confluencePageId, int checkedVersion, int score, String reportPath, DocumentStatus documentStatus, String languageKey) {
        this.confluencePageId = confluencePageId;
        this.checkedVersion = checkedVersion;
        this.score = score;
        this.reportPath = reportPath;
        this.documentStatus = documentStatus;
        this.languageKey = languageKey;
    }

    @Override
    public String toString() {
        return "AcrolinxCheckResult{" +
                "confluencePageId=" + confluencePageId +
                ", checkedVersion=" + checkedVersion +
                ", score=" + score +
                ", reportPath='" + reportPath + '\'' +
                ", documentStatus=" + documentStatus +
                ", languageKey=" + languageKey +
                '}';
    }

    public long getConfluencePageId() {
        return confluencePageId;
    }

    public int getCheckedVersion() {
        return checkedVersion;
    }

    public int getScore() {
        return score;
    }

    public String getReportPath() {
        return reportPath;
    }

    public DocumentStatus getDocumentStatus() {
        return documentStatus;
    }

    public String getLanguageKey() {
        return languageKey;
    }
}
