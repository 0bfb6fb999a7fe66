package kd.bd.gbs.core.backgroundtask.entity;

import java.io.Serializable;

/**
 * Serializable record of one service a bill type can run in the background: its number, name and
 * description.
 */
public class TaskEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String taskNumber;
    private String taskName;
    private String taskDesc;

    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }
}
