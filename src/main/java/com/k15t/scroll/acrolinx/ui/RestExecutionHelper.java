/*
 * Gives the REST resources one way to run a handler body inside a SAL transaction. A permission
 * failure, signalled as SecurityException, becomes a 403 reply.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestExecutionHelper {

    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Runs the callback in a transaction. A SecurityException it throws answers 403.
     */
    public Response executeInTransaction(TransactionCallback<Response> callback) {
        try {
            // The callback's Response is returned as is. Exceptions other than SecurityException,
            // such as NotFoundException, leave this method unchanged.
            return transactionTemplate.execute(callback);
        } catch (SecurityException e) {
            // The reply body is the exception's message as plain text, so the client sees why it
            // was refused.
            return Response.status(Response.Status.FORBIDDEN).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
    }
}
