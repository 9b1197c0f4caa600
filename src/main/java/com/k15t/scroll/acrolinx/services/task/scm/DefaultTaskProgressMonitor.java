/*
 * Records progress and localized status messages for a running task, and pushes each status or
 * progress change to a listener. error, warn and info resolve a message key with its params
 * through ConfluenceActionSupport.getTextStatic, then add a StatusMessage of the matching severity
 * to a synchronized HashSet. setTotalWork should come before addWorkDone, because work done is
 * capped at the total. A do-nothing listener is used by default and whenever null is passed, so
 * notifications never need a null check.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import com.atlassian.confluence.core.ConfluenceActionSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultTaskProgressMonitor implements TaskProgressMonitor {

    /**
     * The add calls lock on this set explicitly. HashSet iteration does not keep insertion order,
     * so listStatusMessages may return messages in any order.
     */
    protected Set<StatusMessage> statusMessages = Collections.synchronizedSet(new HashSet<StatusMessage>());

    protected long totalWork;
    protected long workDone;
    protected String message;
    private TaskStatusAndProgressListener listener = new NullAsyncTaskStatusAndProgressListener();

    @Override
    public void error(String message, Object... params) {
        synchronized(statusMessages) {
            statusMessages.add(new StatusMessage(
                    StatusMessage.Severity.Error,
                    ConfluenceActionSupport.getTextStatic(message, params)
            ));
        }
    }

    @Override
    public void warn(String message, Object... params) {
        synchronized(statusMessages) {
            statusMessages.add(new StatusMessage(
                    StatusMessage.Severity.Warning,
                    ConfluenceActionSupport.getTextStatic(message, params)
            ));
        }
    }

    @Override
    public void info(String message, Object... params) {
        synchronized(statusMessages) {
            statusMessages.add(new StatusMessage(
                    StatusMessage.Severity.Info,
                    ConfluenceActionSupport.getTextStatic(message, params)
            ));
        }
    }

    @Override
    public long getTotalWork() {
        return totalWork;
    }

    @Override
    public void setTotalWork(long totalWork) {
        this.totalWork = totalWork;
    }

    @Override
    public void addWorkDone(long additionalWorkDone) {
        // Work done is capped at the total. With a total of 10 and 9 done, adding 3 leaves 10, not
        // 12. If the total is still 0, any positive amount is clamped to 0.
        if (workDone+additionalWorkDone <= totalWork) {
           workDone += additionalWorkDone;
        } else {
            workDone = totalWork;
        }
        // The listener is notified on every call, even when the value was clamped and did not
        // change.
        listener.statusAndProgressUpdated(message, getProgress());
    }

    @Override
    public long getWorkDone() {
        return workDone;
    }

    @Override
    public void setStatusMessage(String message, Object... params) {
        this.message = ConfluenceActionSupport.getTextStatic(message, params);
        // The listener receives the resolved text, not the message key.
        listener.statusAndProgressUpdated(this.message, getProgress());
    }

    @Override
    public int getProgress() {
        // A total of zero or less gives 0, which avoids dividing by zero before setTotalWork is
        // called.
        if (totalWork <= 0) {
            return 0;
        } else {
            // Float division, then floor: 1 of 3 done gives 33.33, which becomes 33. Progress
            // reaches 100 only once work done equals the total.
            return (int) Math.floor((float) workDone / totalWork * 100.0);
        }
    }

    @Override
    public String getStatusMessage() {
        return message;
    }

    @Override
    public List<StatusMessage> listStatusMessages() {
        // Returns a new list, so callers can change it without affecting the set.
        return new ArrayList<>(statusMessages);
    }

    @Override
    public void setStatusAndProgressListener(TaskStatusAndProgressListener listener) {
        if (listener == null) {
            // Null is replaced with the do-nothing listener, so addWorkDone and setStatusMessage
            // can call it unconditionally.
            listener = new NullAsyncTaskStatusAndProgressListener();
        }
        this.listener = listener;
    }

    private class NullAsyncTaskStatusAndProgressListener implements TaskStatusAndProgressListener {
        @Override
        public void statusAndProgressUpdated(final String status, final int progress) {
            //do nothing
        }
    }
}
