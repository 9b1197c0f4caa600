// Stand-in for Confluence: a Bandana context named by a key.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public interface KeyedBandanaContext extends BandanaContext {
    String getContextKey();
}
