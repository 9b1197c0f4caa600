// Stand-in for Confluence: permissions. Members of confluence-administrators administer everything;
// every other user views every space and each page without a view restriction.
package com.atlassian.confluence.security;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;

import org.springframework.beans.factory.annotation.Autowired;

public class PermissionManager {
    @Autowired
    private UserAccessor userAccessor;

    public boolean isConfluenceAdministrator(ConfluenceUser user) {
        return user != null && userAccessor.getGroupNames(user).contains("confluence-administrators");
    }

    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
        if (user == null || target == null) {
            return false;
        }
        if (permission == Permission.ADMINISTER) {
            return isConfluenceAdministrator(user);
        }
        return !(target instanceof AbstractPage) || ((AbstractPage) target).getViewers() == null
                || ((AbstractPage) target).getViewers().contains(user.getName());
    }
}
