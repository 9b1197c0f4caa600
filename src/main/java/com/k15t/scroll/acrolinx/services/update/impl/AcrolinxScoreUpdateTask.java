/*
 * Background task that runs an Acrolinx check on each page from a PageListProvider, stores the new
 * scores, and returns the results the current user may view. Each page goes through three steps:
 * read the page and build its input inside a transaction, call the Acrolinx client outside any
 * transaction, then save the score inside another transaction. During conversion a language key is
 * set in the request cache and current HTTP request, so the language is chosen per page.
 * Cancellation is checked between steps through the thread's interrupt flag, and progress moves by
 * one for each checked page.
 */
package com.k15t.scroll.acrolinx.services.update.impl;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.k15t.scroll.acrolinx.model.check.PageListProvider;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.scm.ScmIntegrationService;
import com.k15t.scroll.acrolinx.services.task.scm.AbstractTask;
import com.k15t.scroll.acrolinx.services.task.scm.ExecutionInterruptedException;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbAcrolinxCheckResult;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbScoreUpdates;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The name passed to super is the task name. The Void input means execute takes no argument.
 */
public class AcrolinxScoreUpdateTask extends AbstractTask<JaxbScoreUpdates, Void> {

    /**
     * Attribute key placed in the request cache and HTTP request while a page is converted for the
     * chosen language.
     */
    private static final String SV_ATTRIBUTE_LANGUAGE_KEY = "com.k15t.scroll.versions.language.key";

    private static final Logger logger = LoggerFactory.getLogger(AcrolinxScoreUpdateTask.class);

    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private FormatConverter formatConverter;
    @Autowired
    private PageScoreHelper pageScoreHelper;
    @Autowired
    private ConfigurationManager configurationManager;
    @Autowired
    private PermissionManager permissionManager;
    @Autowired
    private PageManager pageManager;
    @Autowired
    private ScmIntegrationService scmIntegrationService;

    private final PageListProvider pageListProvider;
    private final AcrolinxClient acrolinxClient;
    /**
     * The language key picks the content language, the guidance profile and the page title, and is
     * also passed to the Acrolinx check. A blank key sets no language attribute.
     */
    private final String languageKey;

    AcrolinxScoreUpdateTask(AcrolinxClient acrolinxClient,
                            PageListProvider pageListProvider,
                            final String languageKey) {
        super("Acrolinx Report Update");
        this.acrolinxClient = acrolinxClient;
        this.pageListProvider = pageListProvider;
        this.languageKey = languageKey;
    }


    @Override
    public JaxbScoreUpdates execute(Void aVoid) throws ExecutionInterruptedException {

        ClassLoader originalContextClassloader = Thread.currentThread().getContextClassLoader();
        // Uses this class's loader as the context class loader while the task runs. The finally
        // block restores the previous loader even when the task throws or is cancelled.
        Thread.currentThread().setContextClassLoader(AcrolinxScoreUpdateTask.class.getClassLoader());

        try {
            return executeInternal();
        } finally {
            Thread.currentThread().setContextClassLoader(originalContextClassloader);
        }
    }


    private JaxbScoreUpdates executeInternal() throws ExecutionInterruptedException {

        List<AcrolinxCheckResult> updatedPages = updateAllPages();
        return new JaxbScoreUpdates(convertAndProcessReportAddresses(updatedPages));
    }


    /**
     * A page that no longer exists is skipped without adding work done, so progress can stay below
     * 100 percent when pages vanish.
     */
    private List<AcrolinxCheckResult> updateAllPages() {
        abortIfCancelled();

        List<AcrolinxCheckResult> result = new ArrayList<>();

        // The page list is read in its own transaction. Its size becomes the total work, so with 4
        // pages each checked page adds 25 percent.
        List<Long> pagesToUpdate = transactionTemplate.execute(pageListProvider::getPages);
        abortIfCancelled();
        monitor.setTotalWork(pagesToUpdate.size());
        for (Long pageId : pagesToUpdate) {
            abortIfCancelled();

            logger.debug("Processing page: " + pageId);

            CheckInput checkInput = transactionTemplate.execute(() -> {
                final AbstractPage page = pageManager.getAbstractPage(pageId);

                if (page == null) {
                    return null;
                }

                String scrollPageTitle = scmIntegrationService.getScrollPageTitle(page);
                // The status shows the page title, looked up without the language key.
                monitor.setStatusMessage("scroll.acrolinx.ui.running.check.current.page", scrollPageTitle);

                return getCheckInput(page);
            });

            if (checkInput == null) {
                continue;
            }

            // The check request is performed outside of a transaction.

            abortIfCancelled();
            logger.debug("Prepared check input, now submitting check request to Acrolinx language server.");

            AcrolinxCheckResult checkResult = acrolinxClient
                    .performCheck(checkInput.getGuidanceProfileId(), checkInput.getEditorContentTitleToCheck(),
                            checkInput.getEditorContentToCheck(), checkInput.getConfluencePageId(),
                            checkInput.getPageRevision(), this.languageKey);
            logger.debug("Retrieved check result: {}", checkResult);

            // The score is saved for every checked page. The result is added to the returned list
            // only if the page still exists and the current user can view it.
            transactionTemplate.execute(() -> {
                pageScoreHelper.updateScore(checkResult);
                //check if the current user has the permission to view the page
                final AbstractPage page = pageManager.getAbstractPage(checkResult.getConfluencePageId());
                if (page != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                    result.add(checkResult);
                }
                return null;
            });

            monitor.addWorkDone(1);
        }
        return result;
    }

    /**
     * isInterrupted does not clear the flag, so later checks still see the same interrupt.
     */
    private void abortIfCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new ExecutionInterruptedException();
        }
    }


    /**
     * Builds everything the check needs while still inside the read transaction, so the check
     * itself needs no page entity.
     */
    private CheckInput getCheckInput(AbstractPage page) {

        // Pretend the request carries SV_ATTRIBUTE_LANGUAGE_KEY so the content is
        // converted in the requested language version.
        return pretendRequestLanguage(languageKey, () -> {
            String converted = formatConverter.convertToEditorFormat(page.getBodyAsString(), page.toPageContext());
            String guidanceProfileId = configurationManager.getGuidanceProfileIdForSpace(page.getSpaceKey(),
                    languageKey);
            String pageTitle = scmIntegrationService.getScrollPageTitle(page, languageKey);
            return new CheckInput(pageTitle, converted,
                    page.getId(), page.getVersion(), guidanceProfileId);
        });
    }


    /**
     * The attribute is set only for a non-blank key, but it is always removed in finally, so it
     * does not leak into later work on the thread. Runtime exceptions pass through unchanged, and
     * checked ones are wrapped in RuntimeException.
     */
    private <T> T pretendRequestLanguage(String languageKey, Callable<T> callback) {
        if (!StringUtils.isBlank(languageKey)) {
            setParameter(SV_ATTRIBUTE_LANGUAGE_KEY, languageKey);
        }
        try {
            return callback.call();
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw ((RuntimeException) e);
            }
            throw new RuntimeException(e);
        } finally {
            removeParameter(SV_ATTRIBUTE_LANGUAGE_KEY);
        }
    }


    /**
     * Sets the value in the per-thread request cache and, if there is a current HTTP request, as a
     * request attribute too.
     */
    public static void setParameter(String name, String value) {
        RequestCacheThreadLocal.getRequestCache().put(name, value);
        Optional<HttpServletRequest> request = getHttpRequest();
        request.ifPresent(httpServletRequest -> httpServletRequest.setAttribute(name, value));
    }

    public static void removeParameter(String paramName) {
        RequestCacheThreadLocal.getRequestCache().remove(paramName);
        Optional<HttpServletRequest> request = getHttpRequest();
        request.ifPresent(httpServletRequest -> httpServletRequest.removeAttribute(paramName));
    }

    private static Optional<HttpServletRequest> getHttpRequest() {
        // Optional.ofNullable handles the case where no current request is available.
        return Optional.ofNullable(new StaticHttpContext().getRequest());
    }

    /**
     * Keeps the input order and turns each report path into an absolute report URL.
     */
    private List<JaxbAcrolinxCheckResult> convertAndProcessReportAddresses(List<AcrolinxCheckResult> updatedPages) {

        List<JaxbAcrolinxCheckResult> checkResults = new ArrayList<>();

        for (AcrolinxCheckResult checkResult : updatedPages) {
            checkResults.add(getAdaptedResult(checkResult));
        }

        return checkResults;
    }

    private JaxbAcrolinxCheckResult getAdaptedResult(AcrolinxCheckResult checkResult) {

        String reportUri = pageScoreHelper.convertRelativePathToAbsoluteReportUrl(checkResult.getReportPath());
        return new JaxbAcrolinxCheckResult(checkResult, reportUri);
    }

    /**
     * Returning null leaves resourceLocation unset when the task is turned into a JaxbAsyncTask.
     */
    @Override
    public URI getResourceLocation() {
        //this task has no resource location
        return null;
    }


    /**
     * Immutable holder that carries the page data from the read transaction to the check call
     * outside it.
     */
    private static class CheckInput {

        private final String editorContentTitleToCheck;
        private final String editorContentToCheck;
        private final long confluencePageId;
        private final int pageRevision;
        private final String guidanceProfileId;

        private CheckInput(String editorContentTitleToCheck, String editorContentToCheck, long confluencePageId, final int pageRevision, final String guidanceProfileId) {
            this.editorContentTitleToCheck = editorContentTitleToCheck;
            this.editorContentToCheck = editorContentToCheck;
            this.confluencePageId = confluencePageId;
            this.pageRevision = pageRevision;
            this.guidanceProfileId = guidanceProfileId;
        }

        public String getEditorContentTitleToCheck() {
            return editorContentTitleToCheck;
        }

        String getEditorContentToCheck() {
            return editorContentToCheck;
        }

        long getConfluencePageId() {
            return confluencePageId;
        }

        int getPageRevision() {
            return pageRevision;
        }


        public String getGuidanceProfileId() {
            return guidanceProfileId;
        }
    }


}
