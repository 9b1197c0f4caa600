package com.k15t.scroll.acrolinx.services.update;

import com.atlassian.confluence.pages.AbstractPage;
import com.k15t.scroll.acrolinx.services.task.scm.AbstractTask;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbScoreUpdates;

import javax.annotation.Nullable;

/**
 * Starts score updates in the background, as the current user.
 */
public interface AcrolinxScoreUpdateService {

    /**
     * Checks all current pages of the space. An unknown space throws NotFoundException.
     */
    AbstractTask<JaxbScoreUpdates, Void> startSpaceUpdate(String spaceKey, @Nullable String languageKey);

    /**
     * Checks one page. An unknown page throws NotFoundException.
     */
    AbstractTask<JaxbScoreUpdates, Void> startPageUpdate(long pageId, @Nullable String languageKey);

    /**
     * True while an update that covers the page and language is scheduled or running.
     */
    boolean isUpdating(AbstractPage page, @Nullable String languageKey);
}
