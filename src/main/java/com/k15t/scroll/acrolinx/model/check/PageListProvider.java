package com.k15t.scroll.acrolinx.model.check;

import java.util.List;

/**
 * Lists the ids of the pages a score update checks. Called inside a transaction.
 */
public interface PageListProvider {

    List<Long> getPages();
}
