package com.k15t.scroll.acrolinx.services.scm;

import com.atlassian.confluence.pages.AbstractPage;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Titles of pages as the Acrolinx checks name them.
 */
@Component
public class ScmIntegrationService {

    public String getScrollPageTitle(AbstractPage page) {
        return page.getTitle();
    }

    /**
     * The title, followed by the language key in brackets when one is given.
     */
    public String getScrollPageTitle(AbstractPage page, @Nullable String languageKey) {
        return StringUtils.isBlank(languageKey) ? page.getTitle() : page.getTitle() + " (" + languageKey + ")";
    }
}
