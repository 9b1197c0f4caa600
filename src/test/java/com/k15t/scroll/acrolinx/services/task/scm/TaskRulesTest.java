/*
 * Checks three task rules: the percentage DefaultTaskProgressMonitor reports, how JaxbAsyncTask
 * takes its flags and result from an AsyncTaskInfo according to its state, and how
 * SystemPropertyUtil falls back to a default. Every JaxbAsyncTask case is built with the task
 * helper. That helper is a Mockito mock whose getResult and getFailureCause always return a value,
 * so each null result asserted here comes from JaxbAsyncTask itself.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Test;

class TaskRulesTest {

    @Test
    void progressIsClampedAndRoundedDown() {
        DefaultTaskProgressMonitor monitor = new DefaultTaskProgressMonitor();
        assertEquals(0, monitor.getProgress());
        monitor.setTotalWork(3);
        monitor.addWorkDone(2);
        // 2 of 3 units is 66.67 percent, truncated to 66.
        assertEquals(66, monitor.getProgress());
        monitor.addWorkDone(2);
        // Work done stops at the total: 2 + 2 would be 4, but it stays at 3.
        assertEquals(3, monitor.getWorkDone());
        assertEquals(100, monitor.getProgress());
    }

    @Test
    void jaxbAsyncTaskShowsTheStateItWasMadeFrom() {
        JaxbAsyncTask<String> scheduled = new JaxbAsyncTask<>(task(AsyncTaskState.SCHEDULED, false));
        assertFalse(scheduled.started);
        assertNull(scheduled.getResult());

        JaxbAsyncTask<String> completed = new JaxbAsyncTask<>(task(AsyncTaskState.COMPLETED, false));
        assertTrue(completed.started && completed.isFinished());
        assertEquals("result", completed.getResult());

        JaxbAsyncTask<String> cancelled = new JaxbAsyncTask<>(task(AsyncTaskState.CANCELLED, false));
        assertTrue(cancelled.cancelled);
        assertNull(cancelled.getResult());

        JaxbAsyncTask<String> failed = new JaxbAsyncTask<>(task(AsyncTaskState.FAILED, true));
        assertTrue(failed.hasFailed);
        assertNull(failed.getResult());
        // The failure text carries the cause's message, which the helper sets to refused.
        assertTrue(failed.failureMessage.toString().contains("message='refused'"));
    }

    @Test
    void systemPropertyFallsBackToTheDefault() {
        String key = "com.k15t.scroll.acrolinx.test.int";
        assertEquals(5, SystemPropertyUtil.getIntProperty(key, 5, null));
        System.setProperty(key, "10 ");
        // The trailing space is not trimmed, so the value fails to parse and the default 5 comes
        // back.
        assertEquals(5, SystemPropertyUtil.getIntProperty(key, 5, null));
        System.setProperty(key, "10");
        assertEquals(10, SystemPropertyUtil.getIntProperty(key, 5, null));
        System.clearProperty(key);
    }

    @SuppressWarnings("unchecked")
    private static AsyncTaskInfo<String> task(AsyncTaskState state, boolean failed) {
        AsyncTaskInfo<String> task = mock(AsyncTaskInfo.class);
        when(task.getTaskState()).thenReturn(state);
        // Every state except SCHEDULED reports as finished.
        when(task.isFinished()).thenReturn(state != AsyncTaskState.SCHEDULED);
        when(task.hasFailed()).thenReturn(failed);
        when(task.getResult()).thenReturn("result");
        when(task.getFailureCause()).thenReturn(new IllegalStateException("refused"));
        return task;
    }
}
