/*
 * Lets Acrolinx group members read and cancel asynchronous tasks by id, such as the score updates
 * ScoresResource starts. Both handlers resolve the task through findTask, which checks group
 * membership first and then asks AsyncTaskManager. Both answer with the task wrapped in
 * JaxbAsyncTask.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.api.service.exceptions.NotFoundException;
import com.k15t.scroll.acrolinx.services.task.scm.AbstractTask;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTaskManager;
import com.k15t.scroll.acrolinx.services.task.scm.JaxbAsyncTask;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/tasks/{taskId}")
public class TasksResource {

    @Autowired
    private RestExecutionHelper restExecutionHelper;
    @Autowired
    private AcrolinxPermissionHelper acrolinxPermissionHelper;
    @Autowired
    private AsyncTaskManager asyncTaskManager;

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTask(@PathParam("taskId") String taskId) {
        return restExecutionHelper.executeInTransaction(() -> Response.ok(new JaxbAsyncTask<>(findTask(taskId))).build());
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public Response cancelTask(@PathParam("taskId") String taskId) {
        return restExecutionHelper.executeInTransaction(() -> {
            // The task is fetched before cancel, so an unknown id answers 404 and cancel is never
            // called for it. The reply wraps the object fetched here.
            AbstractTask<?, ?> task = findTask(taskId);
            asyncTaskManager.cancel(taskId);
            return Response.ok(new JaxbAsyncTask<>(task)).build();
        });
    }

    private AbstractTask<?, ?> findTask(String taskId) {
        // Membership is checked before the lookup, so a non-member gets 403 even for an unknown
        // id.
        acrolinxPermissionHelper.assertCurrentUserInAcrolinxUsersGroups();
        AbstractTask<?, ?> task = asyncTaskManager.getTask(taskId);
        if (task == null) {
            throw new NotFoundException("There is no task with id " + taskId + ".");
        }
        return task;
    }
}
