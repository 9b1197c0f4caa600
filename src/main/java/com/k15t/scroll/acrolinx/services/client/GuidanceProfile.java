/*
 * Immutable pair of id and display name, built by DefaultAcrolinxClient for each profile listed in
 * the server's checking capabilities.
 */
package com.k15t.scroll.acrolinx.services.client;

/**
 * A guidance profile the Acrolinx server offers.
 */
public class GuidanceProfile {

    private final String id;
    private final String displayName;

    public GuidanceProfile(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
