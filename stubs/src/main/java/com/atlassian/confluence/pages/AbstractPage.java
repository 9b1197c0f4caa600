// Stand-in for Confluence: a page, with its current body and version.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;

import java.util.Set;

public abstract class AbstractPage {
    private final long id;
    private final Space space;
    private final String title;
    private String body;
    private int version = 1;
    private Set<String> viewers;

    protected AbstractPage(long id, Space space, String title, String body) {
        this.id = id;
        this.space = space;
        this.title = title;
        this.body = body;
    }

    public long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public String getBodyAsString() {
        return body;
    }

    public void setBodyAsString(String body) {
        this.body = body;
    }

    public Space getSpace() {
        return space;
    }

    public String getSpaceKey() {
        return space.getKey();
    }

    public PageContext toPageContext() {
        return new PageContext();
    }

    /** The names of the users who may view the page; null when it has no view restriction. */
    public Set<String> getViewers() {
        return viewers;
    }

    public void setViewers(Set<String> viewers) {
        this.viewers = viewers;
    }
}
