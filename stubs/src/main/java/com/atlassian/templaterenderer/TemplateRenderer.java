// Stand-in for the Atlassian template renderer: imported by the plugin, never called, so it is empty.
package com.atlassian.templaterenderer;

public class TemplateRenderer {
}
