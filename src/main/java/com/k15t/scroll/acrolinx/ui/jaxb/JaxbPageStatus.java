/*
 * Holds one page's status (update, outdated and checked flags, score, report URI and document
 * status) as a JAXB-bound object, filled through the all-fields constructor and rendered for logs
 * by toString.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Computed status for a page, contains information about the page itself and the Acrolinx checking status.
 */
@XmlRootElement(name = "JaxbPageStatus")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbPageStatus {

    @XmlElement
    public Boolean isUpdating;


    @XmlElement
    public Boolean isOutdated;


    @XmlElement
    public Boolean isChecked;


    @XmlElement
    public Integer score;


    @XmlElement
    public String reportUri;


    @XmlElement
    public String documentStatus;


    /**
     * JAXB needs this no-arg constructor to create instances when unmarshalling.
     */
    public JaxbPageStatus() {
    }


    public JaxbPageStatus(Boolean isUpdating,
                          Boolean isOutdated,
                          Boolean isChecked,
                          Integer score,
                          String reportUri,
                          String documentStatus) {
        this.isUpdating = isUpdating;
        this.isOutdated = isOutdated;
        this.isChecked = isChecked;
        this.score = score;
        this.reportUri = reportUri;
        this.documentStatus = documentStatus;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("JaxbPageStatus{");
        sb.append("isUpdating=").append(isUpdating);
        sb.append(", isOutdated=").append(isOutdated);
        sb.append(", isChecked=").append(isChecked);
        sb.append(", score=").append(score);
        // A null string prints inside the quotes as the text null, e.g. reportUri='null', so it is
        // not told apart from that literal value.
        sb.append(", reportUri='").append(reportUri).append('\'');
        sb.append(", documentStatus='").append(documentStatus).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
