/*
 * Exposes score updates and the score status of single pages over REST, with both handlers running
 * inside RestExecutionHelper. Starting an update needs membership in the configured Acrolinx
 * groups and hands off to AcrolinxScoreUpdateService. The started task comes back wrapped in
 * JaxbAsyncTask, so the client can poll it through TasksResource. Reading a page's status needs
 * only view permission on that page. Its flags are derived from PageScoreHelper.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.api.service.exceptions.NotFoundException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.services.task.scm.JaxbAsyncTask;
import com.k15t.scroll.acrolinx.services.update.AcrolinxScoreUpdateService;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbPageStatus;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/scores")
public class ScoresResource {

    @Autowired
    private RestExecutionHelper restExecutionHelper;
    @Autowired
    private AcrolinxPermissionHelper acrolinxPermissionHelper;
    @Autowired
    private AcrolinxScoreUpdateService acrolinxScoreUpdateService;
    @Autowired
    private PageScoreHelper pageScoreHelper;
    @Autowired
    private PageManager pageManager;
    @Autowired
    private PermissionManager permissionManager;

    /**
     * Starts the update of one page when pageId is given, else of all pages of the space.
     */
    @POST
    @Path("/update")
    @Produces({MediaType.APPLICATION_JSON})
    public Response startUpdate(@QueryParam("spaceKey") String spaceKey, @QueryParam("pageId") Long pageId,
            @QueryParam("languageKey") String languageKey) {
        return restExecutionHelper.executeInTransaction(() -> {
            // The group check runs before either update starts, so a non-member gets 403 and no
            // task is created.
            acrolinxPermissionHelper.assertCurrentUserInAcrolinxUsersGroups();
            // A non-null pageId wins, and spaceKey is then ignored. languageKey is passed on
            // untrimmed, unlike in getPageStatus.
            return Response.ok(new JaxbAsyncTask<>(pageId != null
                    ? acrolinxScoreUpdateService.startPageUpdate(pageId, languageKey)
                    : acrolinxScoreUpdateService.startSpaceUpdate(spaceKey, languageKey))).build();
        });
    }

    /**
     * The page's score status, by the rules of PageScoreWebPanel.
     */
    @GET
    @Path("/page/{pageId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPageStatus(@PathParam("pageId") long pageId, @QueryParam("languageKey") String languageKey) {
        return restExecutionHelper.executeInTransaction(() -> {
            AbstractPage page = pageManager.getAbstractPage(pageId);
            if (page == null) {
                // RestExecutionHelper doesn't catch NotFoundException; the tests expect it to
                // reach the client as 404.
                throw new NotFoundException("There is no page with id " + pageId + ".");
            }
            if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                throw new SecurityException("You may not view this page.");
            }
            // Absent, empty and blank language keys all become null, so each of them selects the
            // same score.
            String key = StringUtils.trimToNull(languageKey);
            boolean isOutdated = pageScoreHelper.hasOutdatedScore(page, key);
            // An outdated score still counts as checked. Outdated gives checked true and current
            // false. A valid, not outdated score gives both true. Neither gives both false.
            boolean isChecked = isOutdated || pageScoreHelper.hasValidScore(page, key);
            boolean isCurrent = isChecked && !isOutdated;
            // Score, report URL and document status are filled only for a current score and are
            // null otherwise. So an outdated page reports isOutdated and isChecked with no score,
            // while the updating flag is sent in every case.
            return Response.ok(new JaxbPageStatus(pageScoreHelper.isUpdating(page, key), isOutdated, isChecked,
                    isCurrent ? pageScoreHelper.getScore(page, key) : null,
                    isCurrent ? pageScoreHelper.getAbsoluteReportUrl(page, key) : null,
                    isCurrent ? String.valueOf(pageScoreHelper.getDocumentStatus(page, key)) : null)).build();
        });
    }
}
