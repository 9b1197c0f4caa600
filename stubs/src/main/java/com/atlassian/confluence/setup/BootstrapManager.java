// Stand-in for Confluence: imported by the plugin, never called, so it is empty.
package com.atlassian.confluence.setup;

public class BootstrapManager {
}
