// Stand-in for Confluence: the user signed in on this thread.
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> user = new ThreadLocal<>();

    public static ConfluenceUser get() {
        return user.get();
    }

    public static ConfluenceUser getUser() {
        return user.get();
    }

    public static String getUsername() {
        return user.get() == null ? null : user.get().getName();
    }

    public static void set(ConfluenceUser confluenceUser) {
        user.set(confluenceUser);
    }
}
