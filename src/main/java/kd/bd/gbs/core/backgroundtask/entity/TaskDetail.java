/*
 * Serializable record of one execution of a task: its name, an execution time string, status, raw
 * result and display result. The retry strategies read the execution time of the last entry in a
 * detail list and parse it as yyyy-MM-dd HH:mm:ss, so a time in another format makes that task
 * skip its retry.
 */
package kd.bd.gbs.core.backgroundtask.entity;

import java.io.Serializable;

public class TaskDetail implements Serializable {
    private static final long serialVersionUID = 1L;
    private String taskName;
    private String taskExcuteTime;
    private String taskStatus;
    private String taskExcuteResult;

    private String taskDisplayReslut;

    public String getTaskDisplayReslut() {
        return taskDisplayReslut;
    }

    public void setTaskDisplayReslut(String taskDisplayReslut) {
        this.taskDisplayReslut = taskDisplayReslut;
    }

    /**
     * Leaves taskDisplayReslut null; set it separately when a display form of the result is
     * needed.
     */
    public TaskDetail(String taskName, String taskExcuteTime, String taskStatus, String taskExcuteResult) {
        this.taskName = taskName;
        this.taskExcuteTime = taskExcuteTime;
        this.taskStatus = taskStatus;
        this.taskExcuteResult = taskExcuteResult;
    }

    public TaskDetail() {
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskExcuteTime() {
        return taskExcuteTime;
    }

    public void setTaskExcuteTime(String taskExcuteTime) {
        this.taskExcuteTime = taskExcuteTime;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getTaskExcuteResult() {
        return taskExcuteResult;
    }

    public void setTaskExcuteResult(String taskExcuteResult) {
        this.taskExcuteResult = taskExcuteResult;
    }
}
