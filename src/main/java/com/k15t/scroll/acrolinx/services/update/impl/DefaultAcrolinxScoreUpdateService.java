/*
 * Starts Acrolinx score updates for a whole space or for one page, and remembers what each update
 * covers. Both entry points check that the target exists; start then builds a task with a client
 * bound to the current user and a page list provider the task reads later, records the covered
 * space, page and language key, and hands the task to the task manager. isUpdating answers from
 * these in-memory records, which lose their finished tasks each time an update starts.
 */
package com.k15t.scroll.acrolinx.services.update.impl;

import com.atlassian.confluence.api.service.exceptions.NotFoundException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.k15t.scroll.acrolinx.model.check.PageListProvider;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.services.task.scm.AbstractTask;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTaskManager;
import com.k15t.scroll.acrolinx.services.update.AcrolinxScoreUpdateService;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbScoreUpdates;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultAcrolinxScoreUpdateService implements AcrolinxScoreUpdateService {

    @Autowired
    private AcrolinxClientFactory acrolinxClientFactory;
    @Autowired
    private AsyncTaskManager asyncTaskManager;
    @Autowired
    private AutowireCapableBeanFactory beanFactory;
    @Autowired
    private SpaceManager spaceManager;
    @Autowired
    private PageManager pageManager;

    /**
     * Copy-on-write because request threads read it in isUpdating while start changes it.
     */
    private final List<ScoreUpdate> scoreUpdates = new CopyOnWriteArrayList<>();

    @Override
    public AbstractTask<JaxbScoreUpdates, Void> startSpaceUpdate(String spaceKey, @Nullable String languageKey) {
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null) {
            throw new NotFoundException("There is no space with key " + spaceKey + ".");
        }
        // The provider fetches the page list when the task calls it, not now; the true argument
        // asks getPages for current pages only.
        return start(spaceKey, null, () -> pageManager.getPages(space, true).stream().map(Page::getId).collect(Collectors.toList()), languageKey);
    }

    @Override
    public AbstractTask<JaxbScoreUpdates, Void> startPageUpdate(long pageId, @Nullable String languageKey) {
        AbstractPage page = pageManager.getAbstractPage(pageId);
        if (page == null) {
            throw new NotFoundException("There is no page with id " + pageId + ".");
        }
        // A page update still records its space key, so isUpdating can match it by space and id.
        return start(page.getSpaceKey(), pageId, () -> Collections.singletonList(pageId), languageKey);
    }

    private AbstractTask<JaxbScoreUpdates, Void> start(String spaceKey, @Nullable Long pageId, PageListProvider pageListProvider,
            @Nullable String languageKey) {
        // Blank keys become null, the key of the page itself, so e.g. " " and null start the same
        // kind of update.
        String key = StringUtils.trimToNull(languageKey);
        // The client is made here because createClient reads the signed-in user, which this
        // request thread has.
        AcrolinxScoreUpdateTask task = new AcrolinxScoreUpdateTask(acrolinxClientFactory.createClient(), pageListProvider, key);
        // The task is created with new, so the bean factory fills its injection points here.
        beanFactory.autowireBean(task);
        // Finished updates are dropped on each start, which keeps the list from growing with old
        // tasks.
        scoreUpdates.removeIf(update -> update.task.isFinished());
        // Recorded before submit, so isUpdating already reports true when this method returns.
        scoreUpdates.add(new ScoreUpdate(task, spaceKey, pageId, key));
        return asyncTaskManager.submit(task, null);
    }

    @Override
    public boolean isUpdating(AbstractPage page, @Nullable String languageKey) {
        // A space-wide update (pageId null) covers every page of its space. The key must match
        // exactly, so a blank key passed here matches no update, since started ones hold null
        // instead.
        return scoreUpdates.stream().anyMatch(update -> !update.task.isFinished()
                && update.spaceKey.equals(page.getSpaceKey())
                && (update.pageId == null || update.pageId == page.getId())
                && Objects.equals(update.languageKey, languageKey));
    }

    /**
     * What an update covers: a whole space, or one page of it when pageId is set.
     */
    private static class ScoreUpdate {
        private final AcrolinxScoreUpdateTask task;
        private final String spaceKey;
        private final Long pageId;
        private final String languageKey;

        private ScoreUpdate(AcrolinxScoreUpdateTask task, String spaceKey, Long pageId, String languageKey) {
            this.task = task;
            this.spaceKey = spaceKey;
            this.pageId = pageId;
            this.languageKey = languageKey;
        }
    }
}
