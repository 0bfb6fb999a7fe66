/*
 * Carries one background task of one bill between the kdtx and event-center helpers and their
 * callers. It holds identity fields (bill, task number, name, description), the start, end and
 * result of the latest run, and the whole run history in taskDetailList. It is a plain mutable
 * bean with no logic. Each getter returns the stored reference, so a caller that changes the
 * returned list changes this record.
 */
package kd.bd.gbs.core.backgroundtask.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable record of one background task of a bill: source (kdtx or bizCenter), task identity,
 * latest start/end time and result, and its run history as TaskDetail entries.
 */
public class BgTaskDetailInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Source record id (transaction or job record); the retry engine pages by it.
     */
    private Long id;
    private String billId;
    private String billType;
    private String srcInfo;
    /**
     * Service number that the config rows match on, such as a scene number like TCC1 for kdtx
     * tasks or an event number like EVT1 for event-center tasks; the ignore and block checks
     * compare against it.
     */
    private String taskNumber;
    private String taskName;
    private String taskDesc;
    /**
     * Times are kept as "yyyy-MM-dd HH:mm:ss" text, so callers compare them as strings.
     */
    private String taskStartTime;
    /**
     * Uses the same text format as taskStartTime, so the same string comparison applies.
     */
    private String taskEndTime;
    /**
     * Result of the newest run, given as a StatusEnum name. A job that errored 30 minutes ago and
     * completed 20 minutes ago reads as success, because the newest run decides.
     */
    private String taskExecuteResult;
    /**
     * Message text of the run, such as the text "result 2" that a failed kdtx log carries in the
     * tests.
     */
    private String taskExecuteResultDesc;
    private String taskExecuteDisplayResult;
    /**
     * Holds one entry per run of this task on the bill, so a transaction with three logs gives
     * three entries; the fields above describe only the newest of them.
     */
    private List<TaskDetail> taskDetailList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getSrcInfo() {
        return srcInfo;
    }

    public void setSrcInfo(String srcInfo) {
        this.srcInfo = srcInfo;
    }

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

    public String getTaskStartTime() {
        return taskStartTime;
    }

    public void setTaskStartTime(String taskStartTime) {
        this.taskStartTime = taskStartTime;
    }

    public String getTaskEndTime() {
        return taskEndTime;
    }

    public void setTaskEndTime(String taskEndTime) {
        this.taskEndTime = taskEndTime;
    }

    public String getTaskExecuteResult() {
        return taskExecuteResult;
    }

    public void setTaskExecuteResult(String taskExecuteResult) {
        this.taskExecuteResult = taskExecuteResult;
    }

    public String getTaskExecuteResultDesc() {
        return taskExecuteResultDesc;
    }

    public void setTaskExecuteResultDesc(String taskExecuteResultDesc) {
        this.taskExecuteResultDesc = taskExecuteResultDesc;
    }

    public String getTaskExecuteDisplayResult() {
        return taskExecuteDisplayResult;
    }

    public void setTaskExecuteDisplayResult(String taskExecuteDisplayResult) {
        this.taskExecuteDisplayResult = taskExecuteDisplayResult;
    }

    public List<TaskDetail> getTaskDetailList() {
        return taskDetailList;
    }

    public void setTaskDetailList(List<TaskDetail> taskDetailList) {
        this.taskDetailList = taskDetailList;
    }
}
