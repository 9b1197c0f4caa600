/*
 * Runs submitted tasks on a fixed thread pool and keeps each task and its future in maps keyed by
 * task id, so later requests can look a task up or cancel it.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Runs tasks in the background, as the user who submitted them, and keeps them findable by id.
 */
@Component
public class AsyncTaskManager {

    private static final Logger logger = LoggerFactory.getLogger(AsyncTaskManager.class);
    static final String THREAD_COUNT_PROPERTY = "com.k15t.scroll.acrolinx.task.threads";

    /**
     * Pool size comes from the system property, default 2; further tasks wait in the queue as
     * SCHEDULED.
     */
    private final ExecutorService executor =
            Executors.newFixedThreadPool(SystemPropertyUtil.getIntProperty(THREAD_COUNT_PROPERTY, 2, logger));
    private final Map<String, AbstractTask<?, ?>> tasks = new ConcurrentHashMap<>();
    private final Map<String, Future<?>> futures = new ConcurrentHashMap<>();

    public <Result, Param> AbstractTask<Result, Param> submit(AbstractTask<Result, Param> task, Param param) {
        // The user is read in the submitting thread, because the worker thread does not have it.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        tasks.put(task.getId(), task);
        futures.put(task.getId(), executor.submit(() -> {
            AuthenticatedUserThreadLocal.set(user);
            try {
                task.run(param);
            } finally {
                // Cleared afterwards so a pooled thread doesn't carry this user into the next
                // task.
                AuthenticatedUserThreadLocal.set(null);
            }
        }));
        return task;
    }

    /**
     * Null for an unknown id.
     */
    public AbstractTask<?, ?> getTask(String taskId) {
        return tasks.get(taskId);
    }

    /**
     * A scheduled task is cancelled at once; a running one when it sees its thread interrupted.
     */
    public void cancel(String taskId) {
        AbstractTask<?, ?> task = tasks.get(taskId);
        if (task != null) {
            // Both steps are needed: the first settles a task still waiting, the second interrupts
            // one already running so that it can end as CANCELLED.
            task.cancelIfScheduled();
            futures.get(taskId).cancel(true);
        }
    }

    @PreDestroy
    public void destroy() {
        // shutdownNow interrupts running tasks, which they handle as a cancellation.
        executor.shutdownNow();
    }
}
