package com.k15t.scroll.acrolinx.services.task.scm;

import java.net.URI;

/**
 * The state of a task that runs in the background.
 */
public interface AsyncTaskInfo<Result> {

    String getId();

    /**
     * Null when there is no cluster.
     */
    Integer getClusterNode();

    AsyncTaskState getTaskState();

    Long getStartTimestamp();

    Long getCompletionTimestamp();

    /**
     * True when the task completed, was cancelled or failed.
     */
    boolean isFinished();

    boolean hasFailed();

    Throwable getFailureCause();

    Result getResult();

    int getProgress();

    String getStatusMessage();

    URI getResourceLocation();
}
