package com.k15t.scroll.acrolinx.model.check;

/**
 * The quality status the Acrolinx server reports for a checked document.
 */
public enum DocumentStatus {
    RED, YELLOW, GREEN, UNKNOWN;

    /**
     * Reads the status as the server sends it, ignoring case. A status this enum doesn't know, or
     * none, is UNKNOWN.
     */
    public static DocumentStatus fromQualityStatus(String qualityStatus) {
        for (DocumentStatus status : values()) {
            if (status.name().equalsIgnoreCase(qualityStatus)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
