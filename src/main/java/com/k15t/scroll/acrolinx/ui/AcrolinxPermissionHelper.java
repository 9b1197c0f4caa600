package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AcrolinxPermissionHelper {

    @Autowired
    private ConfigurationManager configurationManager;
    @Autowired
    private UserAccessor userAccessor;

    /**
     * True when the signed-in user is in one of the configured Acrolinx user groups.
     */
    public boolean isCurrentUserInAcrolinxUsersGroups() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return user != null && !Collections.disjoint(configurationManager.getConfig().getGroups(), userAccessor.getGroupNames(user));
    }

    /**
     * Throws a SecurityException, which RestExecutionHelper answers with 403, unless the user is in
     * one of the configured Acrolinx user groups.
     */
    public void assertCurrentUserInAcrolinxUsersGroups() {
        if (!isCurrentUserInAcrolinxUsersGroups()) {
            throw new SecurityException("Only members of the Acrolinx user groups can use Acrolinx.");
        }
    }
}
