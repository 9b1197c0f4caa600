/*
 * Carries one page's check result to the client. It copies page id, checked version, score, status
 * and language key from AcrolinxCheckResult and adds a report URI supplied by the caller.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The check result of a page, with the absolute URL of its report.
 */
@XmlRootElement(name = "JaxbAcrolinxCheckResult")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbAcrolinxCheckResult {

    @XmlElement
    public long pageId;
    @XmlElement
    public int checkedVersion;
    @XmlElement
    public int score;
    @XmlElement
    public String documentStatus;
    @XmlElement
    public String languageKey;
    @XmlElement
    public String reportUri;

    public JaxbAcrolinxCheckResult() {
    }

    public JaxbAcrolinxCheckResult(AcrolinxCheckResult checkResult, String reportUri) {
        this.pageId = checkResult.getConfluencePageId();
        this.checkedVersion = checkResult.getCheckedVersion();
        this.score = checkResult.getScore();
        // The status is sent as its String.valueOf text, such as RED or GREEN in the tests; a null
        // status would become the text "null".
        this.documentStatus = String.valueOf(checkResult.getDocumentStatus());
        this.languageKey = checkResult.getLanguageKey();
        this.reportUri = reportUri;
    }
}
