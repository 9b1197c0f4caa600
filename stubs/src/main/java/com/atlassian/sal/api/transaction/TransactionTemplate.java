// Stand-in for SAL: runs work in a transaction; the in-memory stores here need none.
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {
    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
