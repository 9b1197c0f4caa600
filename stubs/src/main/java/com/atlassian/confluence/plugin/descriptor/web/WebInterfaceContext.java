// Stand-in for Confluence: what a web fragment is shown for.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;

public class WebInterfaceContext {
    private final AbstractPage page;

    public WebInterfaceContext(AbstractPage page) {
        this.page = page;
    }

    public AbstractPage getPage() {
        return page;
    }
}
