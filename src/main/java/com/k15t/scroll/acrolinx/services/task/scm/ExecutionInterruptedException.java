package com.k15t.scroll.acrolinx.services.task.scm;

/**
 * Thrown by a task whose thread was interrupted because the task was cancelled.
 */
public class ExecutionInterruptedException extends RuntimeException {
}
