// Stand-in for Confluence: the context a Bandana value is stored under.
package com.atlassian.bandana;

public interface BandanaContext {
}
