/*
 * XML-bindable snapshot of an asynchronous task's state, used to report a task's status or result.
 * Because the access type is NONE, only members marked @XmlElement are bound, which is why the
 * private result field is still written. One constructor wraps an already available result as a
 * finished task at 100 percent. The other copies an AsyncTaskInfo and derives the started,
 * cancelled and failure fields from its task state. The no-argument constructor lets JAXB create
 * instances when unmarshalling.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "JaxbAsyncTask")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbAsyncTask<Result> {

    @XmlElement
    public String id;
    @XmlElement
    public String name;
    @XmlElement
    public Integer clusterNo;
    @XmlElement
    public Long startTimestamp;
    @XmlElement
    public Long completionTimestamp;
    @XmlElement
    public boolean started;
    @XmlElement
    public boolean cancelled;
    @XmlElement
    public boolean hasFailed;
    @XmlElement
    public boolean finished;
    /**
     * Nillable, so a missing failure is written as an explicit nil element instead of being left
     * out.
     */
    @XmlElement(nillable = true)
    public JaxbMessage failureMessage;
    @XmlElement
    public Integer progress;
    @XmlElement
    public String message;
    @XmlElement(nillable = true)
    public String resourceLocation;
    @XmlElement
    private Result result;

    /**
     * JAXB needs a no-argument constructor to unmarshal. All fields start as null or false.
     */
    public JaxbAsyncTask() {
    }

    /**
     * Builds a task that is already finished, with the completion time set to now. id, name,
     * clusterNo, startTimestamp and message stay null.
     */
    public JaxbAsyncTask(Result result, String resourceLocation) {
        this.completionTimestamp = System.currentTimeMillis();
        this.started = true;
        this.cancelled = false;
        this.hasFailed = false;
        this.finished = true;
        this.progress = 100;
        this.result = result;
        this.resourceLocation = resourceLocation;
    }


    public JaxbAsyncTask(AsyncTaskInfo<Result> asyncTask) {
        this.id = asyncTask.getId();
        if (asyncTask.getStartTimestamp() != null) {
            this.startTimestamp = asyncTask.getStartTimestamp();
        }
        this.clusterNo = asyncTask.getClusterNode();
        // Any state except SCHEDULED counts as started, including CANCELLED and FAILED.
        this.started = asyncTask.getTaskState() != AsyncTaskState.SCHEDULED;
        this.finished = asyncTask.isFinished();
        // The result is exposed only for COMPLETED tasks. A finished but cancelled or failed task
        // carries a null result.
        this.result = asyncTask.getTaskState() == AsyncTaskState.COMPLETED ? asyncTask.getResult() : null;
        if (asyncTask.getCompletionTimestamp() != null) {
            this.completionTimestamp = asyncTask.getCompletionTimestamp();
        }
        this.cancelled = asyncTask.getTaskState() == AsyncTaskState.CANCELLED;
        this.progress = asyncTask.getProgress();
        this.message = asyncTask.getStatusMessage();
        if (asyncTask.getResourceLocation() != null) {
            // The URI is stored as a string. AcrolinxScoreUpdateTask returns null here, so for
            // that task the field stays null.
            this.resourceLocation = asyncTask.getResourceLocation().toString();
        }
        // hasFailed comes from the task info directly, while failureMessage is filled only when
        // the state is FAILED. The two are set independently.
        this.hasFailed = asyncTask.hasFailed();
        if (asyncTask.getTaskState() == AsyncTaskState.FAILED) {
            failureMessage =new JaxbMessage(asyncTask.getFailureCause());
        }
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("JaxbAsyncTask");
        sb.append("{id='").append(this.id).append('\'');
        sb.append(", name='").append(this.name).append('\'');
        sb.append(", clusterNo='").append(this.clusterNo).append('\'');
        sb.append(", completionTimestamp='").append(this.completionTimestamp).append('\'');
        sb.append(", startTimestamp='").append(this.startTimestamp).append('\'');
        sb.append(", started=").append(this.started);
        sb.append(", finished=").append(this.finished);
        sb.append(", cancelled=").append(this.cancelled);
        sb.append(", hasFailed=").append(this.hasFailed);
        sb.append(", progress=").append(this.progress);
        sb.append(", message='").append(this.message).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public boolean isFinished() {
        return finished;
    }

    public String getId() {
        return id;
    }
}
