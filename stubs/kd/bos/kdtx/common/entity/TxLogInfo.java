// Stand-in for the host platform (kd.bos distributed transactions): one transaction log row with its scene names.
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.Date;

public class TxLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String xid;
    private String branchXid;
    private String txDesc;
    private String branchDesc;
    private int actionType;
    private String actionTypeDesc;
    /**
     * 1 succeeded, 0 running, anything else failed.
     */
    private int result;
    private String remark;
    private Date createTime;
    private Date updatedTime;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBranchXid() {
        return branchXid;
    }

    public void setBranchXid(String branchXid) {
        this.branchXid = branchXid;
    }

    public String getTxDesc() {
        return txDesc;
    }

    public void setTxDesc(String txDesc) {
        this.txDesc = txDesc;
    }

    public String getBranchDesc() {
        return branchDesc;
    }

    public void setBranchDesc(String branchDesc) {
        this.branchDesc = branchDesc;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getActionTypeDesc() {
        return actionTypeDesc;
    }

    public void setActionTypeDesc(String actionTypeDesc) {
        this.actionTypeDesc = actionTypeDesc;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }
}
