// Stand-in for the space-app base class (com.k15t.spark): a space tools tab that shows a view
// from the plugin's resources.
package com.k15t.spark.confluence;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ConfluenceSpaceAppAction extends ConfluenceActionSupport {
    @Autowired
    private SpaceManager spaceManager;
    @Autowired
    private PermissionManager permissionManager;

    private String key;
    private String sparkResourcePath;
    private String sparkSelectedWebItemKey;

    public String index() {
        return "success";
    }

    /** "VIEWSPACE" asks for view permission, any other name for administration. */
    public boolean hasPermissionForSpace(List<String> permissions, Space space) {
        return permissions.stream().allMatch(permission -> permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(),
                "VIEWSPACE".equals(permission) ? Permission.VIEW : Permission.ADMINISTER, space));
    }

    public Space getSpace() {
        return spaceManager.getSpace(key);
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSparkResourcePath() {
        return sparkResourcePath;
    }

    public void setSparkResourcePath(String sparkResourcePath) {
        this.sparkResourcePath = sparkResourcePath;
    }

    public String getSparkSelectedWebItemKey() {
        return sparkSelectedWebItemKey;
    }

    public void setSparkSelectedWebItemKey(String sparkSelectedWebItemKey) {
        this.sparkSelectedWebItemKey = sparkSelectedWebItemKey;
    }

    public String getTitleAsHtml() {
        return "";
    }
}
