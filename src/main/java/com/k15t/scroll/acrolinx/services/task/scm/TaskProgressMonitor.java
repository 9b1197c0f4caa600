/*
 * Contract for reporting a task's progress and its severity-tagged messages. Message arguments are
 * message keys plus parameters, and a listener can be attached to follow status and progress
 * changes.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import java.util.List;

public interface TaskProgressMonitor {

    void error(String message, Object... params);

    void warn(String message, Object... params);

    void info(String message, Object... params);

    void setStatusMessage(String message, Object... params);

    String getStatusMessage();

    void setTotalWork(long totalWork);

    long getTotalWork();

    void addWorkDone(long additionalWorkDone);

    long getWorkDone();

    int getProgress();

    List<StatusMessage> listStatusMessages();

    void setStatusAndProgressListener(TaskStatusAndProgressListener listener);

}
