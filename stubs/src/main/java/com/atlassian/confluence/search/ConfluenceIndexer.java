// Stand-in for Confluence: imported by the plugin, never called, so it is empty.
package com.atlassian.confluence.search;

public class ConfluenceIndexer {
}
