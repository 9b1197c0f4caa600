// Stand-in for Confluence: the Bandana context of a space.
package com.atlassian.confluence.setup.bandana;

public class ConfluenceBandanaContext implements KeyedBandanaContext {
    private final String spaceKey;

    public ConfluenceBandanaContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    @Override
    public String getContextKey() {
        return spaceKey;
    }
}
