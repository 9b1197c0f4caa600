/*
 * Immutable message with a severity. equals and hashCode both use exactly severity and text,
 * keeping the two consistent for sets and maps, and two null texts of the same severity count as
 * equal.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import java.util.Objects;

/**
 * A message a task reports, with its severity. Equal severity and text make equal messages.
 */
public class StatusMessage {

    public enum Severity {
        Error, Warning, Info
    }

    private final Severity severity;
    private final String message;

    public StatusMessage(Severity severity, String message) {
        this.severity = severity;
        this.message = message;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StatusMessage)) {
            return false;
        }
        StatusMessage other = (StatusMessage) o;
        return severity == other.severity && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(severity, message);
    }
}
