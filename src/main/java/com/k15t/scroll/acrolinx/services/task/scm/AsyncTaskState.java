/*
 * SCHEDULED leads to RUNNING or CANCELLED; RUNNING ends as COMPLETED, CANCELLED or FAILED.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

public enum AsyncTaskState {
    SCHEDULED, RUNNING, COMPLETED, CANCELLED, FAILED
}
