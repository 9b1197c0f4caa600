/*
 * XML-bindable message with a severity, text and optional stack trace. It is built either from a
 * Throwable, as an Error carrying the full stack trace, or from explicit text and severity.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

@XmlRootElement(name = "JaxbMessage")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbMessage {

    @XmlElement
    StatusMessage.Severity severity;
    @XmlElement
    String message;
    @XmlElement
    String stackTrace;

    public JaxbMessage() {
    }

    /**
     * A blank exception message falls back to the class name. For example, a NullPointerException
     * with no message becomes "java.lang.NullPointerException", so the text is never empty.
     */
    public JaxbMessage(Throwable t) {
        this.severity = StatusMessage.Severity.Error;
        if (StringUtils.isNotBlank(t.getMessage())) {
            this.message = t.getMessage();
        } else {
            this.message = t.getClass().getCanonicalName();
        }
        // getFullStackTrace includes nested causes, not just the top exception.
        this.stackTrace = ExceptionUtils.getFullStackTrace(t);
    }

    /**
     * No stack trace is set, so that element is absent from the XML.
     */
    public JaxbMessage(String message, StatusMessage.Severity severity) {
        this.message = message;
        this.severity = severity;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("JaxbMessage");
        sb.append("{message='").append(this.message).append('\'');
        sb.append(", severity=").append(this.severity);
        sb.append('}');
        return sb.toString();
    }

}
