// Stand-in for Confluence: a user.
package com.atlassian.confluence.user;

public class ConfluenceUser {
    private final String name;

    public ConfluenceUser(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
