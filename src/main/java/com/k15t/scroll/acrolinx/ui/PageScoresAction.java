/*
 * Space tools tab for page scores. It sets the Spark resource path and the selected tab, then
 * requires VIEWSPACE permission on the space and membership in an Acrolinx user group. If either
 * check fails it returns "notpermitted"; otherwise it delegates to the normal index view.
 */
package com.k15t.scroll.acrolinx.ui;

import com.google.common.collect.ImmutableList;
import com.k15t.spark.confluence.ConfluenceSpaceAppAction;

import org.springframework.beans.factory.annotation.Autowired;

public class PageScoresAction extends ConfluenceSpaceAppAction {

    @Autowired
    AcrolinxPermissionHelper permissionHelper;

    @Override
    public String index() {
        setSparkResourcePath("/com/k15t/scroll/acrolinx/ui/acrolinx-spacetools");
        setSparkSelectedWebItemKey("alx-page-scores-tab-web-item");

        if (!hasPermissionForSpace(ImmutableList.of("VIEWSPACE"), getSpace())) {
            return "notpermitted";
        }
        if (!permissionHelper.isCurrentUserInAcrolinxUsersGroups()) {
            return "notpermitted";
        }

        return super.index();
    }

    @Override
    public String getTitleAsHtml() {
        return "Page Scores - Acrolinx Connector";
    }
}
