/*
 * Serializable holder for one bill's failed background-task record: bill id, type and status, the
 * exception message, source info, execution time, an ignore flag, a display field and the list of
 * per-task details. Nothing here checks or derives values. Whatever is set or passed in is stored
 * and returned as is, and the detail list is kept as the same reference the caller supplied.
 */
package kd.bd.gbs.core.backgroundtask.entity;

import java.io.Serializable;
import java.util.List;

public class BgTaskExceptionInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String billId;
    private String exceptionMsg;
    private String billType;
    private String billStatus;

    private String excuteTime;
    /**
     * FALSE only holds for the no-argument constructor; the full constructor overwrites it with
     * its argument, which may be null.
     */
    private Boolean ignore = Boolean.FALSE;



    private String srcInfo;

    /**
     * Sets every field except displayField, which stays null until setDisplayField is called.
     */
    public BgTaskExceptionInfo(String billId,  String exceptionMsg, String billType, String billStatus, String srcInfo, List<BgTaskDetailInfo> taskDetailInfos, String excuteTime, Boolean ignore) {
        this.billId = billId;
        this.exceptionMsg = exceptionMsg;
        this.billType = billType;
        this.billStatus = billStatus;
        this.taskDetailInfos = taskDetailInfos;
        this.excuteTime = excuteTime;
        this.srcInfo = srcInfo;
        this.ignore = ignore;
    }

    private String displayField;

    public String getDisplayField() {
        return displayField;
    }

    public void setDisplayField(String displayField) {
        this.displayField = displayField;
    }

    public String getSrcInfo() {
        return srcInfo;
    }
    public Boolean getIgnore() {
        return ignore;
    }

    public void setIgnore(Boolean ignore) {
        this.ignore = ignore;
    }

    public void setSrcInfo(String srcInfo) {
        this.srcInfo = srcInfo;
    }

    public String getExcuteTime() {
        return excuteTime;
    }

    public void setExcuteTime(String excuteTime) {
        this.excuteTime = excuteTime;
    }




    /**
     * Stored and returned by reference, so changes the caller makes to the list show through
     * getTaskDetailInfos.
     */
    private List<BgTaskDetailInfo> taskDetailInfos;

    public BgTaskExceptionInfo() {
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public List<BgTaskDetailInfo> getTaskDetailInfos() {
        return taskDetailInfos;
    }

    public void setTaskDetailInfos(List<BgTaskDetailInfo> taskDetailInfos) {
        this.taskDetailInfos = taskDetailInfos;
    }
}
