// Stand-in for Confluence: a page of a space.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

public class Page extends AbstractPage {
    public Page(long id, Space space, String title, String body) {
        super(id, space, title, body);
    }
}
