/*
 * Callback that receives a task's status text and progress together.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

public interface TaskStatusAndProgressListener {

    void statusAndProgressUpdated(String status, int progress);
}
