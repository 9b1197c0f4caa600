// Stand-in for Confluence: the pages, kept in memory.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

public class PageManager {
    private final Map<Long, Page> pages = new ConcurrentSkipListMap<>();

    public AbstractPage getAbstractPage(long id) {
        return pages.get(id);
    }

    public Page getPage(long id) {
        return pages.get(id);
    }

    /** Only current versions are kept here, so currentOnly changes nothing. */
    public List<Page> getPages(Space space, boolean currentOnly) {
        return pages.values().stream().filter(page -> page.getSpaceKey().equals(space.getKey())).collect(Collectors.toList());
    }

    public void savePage(Page page) {
        pages.put(page.getId(), page);
    }
}
