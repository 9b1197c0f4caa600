/*
 * Base for background tasks: a subclass supplies execute, and the task manager calls run on a
 * worker thread. run and cancelIfScheduled share the object's lock, so a task is either started or
 * cancelled, never both, and run maps the outcome of execute to a final state. The fields other
 * threads read are volatile, so polling threads see state, timestamps, result and failure as the
 * worker sets them.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task run by the AsyncTaskManager. It reports its progress to {@link #monitor} and keeps its
 * state, result and failure.
 */
public abstract class AbstractTask<Result, Param> implements AsyncTaskInfo<Result> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractTask.class);

    /**
     * Subclasses report progress here; getProgress and getStatusMessage read it back.
     */
    protected final TaskProgressMonitor monitor = new DefaultTaskProgressMonitor();

    private final String id = UUID.randomUUID().toString();
    private final String name;
    private volatile AsyncTaskState taskState = AsyncTaskState.SCHEDULED;
    private volatile Long startTimestamp;
    private volatile Long completionTimestamp;
    private volatile Result result;
    private volatile Throwable failureCause;

    protected AbstractTask(String name) {
        this.name = name;
    }

    public abstract Result execute(Param param) throws ExecutionInterruptedException;

    /**
     * Runs the task in the current thread, unless it was cancelled before it started.
     */
    void run(Param param) {
        synchronized (this) {
            // A task cancelled before its thread picked it up is skipped here.
            if (taskState != AsyncTaskState.SCHEDULED) {
                return;
            }
            startTimestamp = System.currentTimeMillis();
            taskState = AsyncTaskState.RUNNING;
        }
        try {
            // Result and failure are written before the state, so a reader who sees COMPLETED or
            // FAILED through the volatile state also sees them.
            result = execute(param);
            taskState = AsyncTaskState.COMPLETED;
        } catch (ExecutionInterruptedException e) {
            // Cancellation of a running task arrives as this exception, e.g. from an interrupted
            // polling sleep of a check; no result is kept.
            taskState = AsyncTaskState.CANCELLED;
        } catch (RuntimeException e) {
            // Other runtime failures are logged and kept for getFailureCause instead of reaching
            // the executor.
            logger.error("Task " + name + " failed.", e);
            failureCause = e;
            taskState = AsyncTaskState.FAILED;
        } finally {
            // Set whatever the outcome, so each finished task carries a completion time.
            completionTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Cancels the task if it has not started yet. A running task ends when its thread is
     * interrupted.
     */
    synchronized void cancelIfScheduled() {
        if (taskState == AsyncTaskState.SCHEDULED) {
            taskState = AsyncTaskState.CANCELLED;
            completionTimestamp = System.currentTimeMillis();
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Integer getClusterNode() {
        return null;
    }

    @Override
    public AsyncTaskState getTaskState() {
        return taskState;
    }

    @Override
    public Long getStartTimestamp() {
        return startTimestamp;
    }

    @Override
    public Long getCompletionTimestamp() {
        return completionTimestamp;
    }

    @Override
    public boolean isFinished() {
        // Exactly the three end states; SCHEDULED and RUNNING count as unfinished.
        return taskState == AsyncTaskState.COMPLETED || taskState == AsyncTaskState.CANCELLED || taskState == AsyncTaskState.FAILED;
    }

    @Override
    public boolean hasFailed() {
        return taskState == AsyncTaskState.FAILED;
    }

    @Override
    public Throwable getFailureCause() {
        return failureCause;
    }

    @Override
    public Result getResult() {
        return result;
    }

    @Override
    public int getProgress() {
        return monitor.getProgress();
    }

    @Override
    public String getStatusMessage() {
        return monitor.getStatusMessage();
    }
}
