package kd.bd.gbs.core.backgroundtask.entity;

import java.io.Serializable;

/**
 * Serializable base info of one transaction log: the bill id, the full task name and the display
 * status of the task.
 */
public class BillTaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String billId;
    private String taskName;
    private String billStatus;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
