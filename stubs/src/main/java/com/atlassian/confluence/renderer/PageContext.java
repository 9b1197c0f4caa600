// Stand-in for Confluence: the render context of a page.
package com.atlassian.confluence.renderer;

public class PageContext {
}
