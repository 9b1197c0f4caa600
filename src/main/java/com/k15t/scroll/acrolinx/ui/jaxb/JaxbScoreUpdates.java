/*
 * Wraps the per-page check results of an update in one results element; the tests read it at
 * result.results of a finished update task.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The results of a score update.
 */
@XmlRootElement(name = "JaxbScoreUpdates")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbScoreUpdates {

    @XmlElement
    public List<JaxbAcrolinxCheckResult> results;

    public JaxbScoreUpdates() {
    }

    public JaxbScoreUpdates(List<JaxbAcrolinxCheckResult> results) {
        this.results = results;
    }
}
