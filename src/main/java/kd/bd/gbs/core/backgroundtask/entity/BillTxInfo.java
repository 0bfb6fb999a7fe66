package kd.bd.gbs.core.backgroundtask.entity;

import java.io.Serializable;

/**
 * Serializable link between a distributed transaction and its bill: the transaction number (xid),
 * the bill id and the transaction scene id.
 */
public class BillTxInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String xid;
    private String billId;
    private Long scenesTxId;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public Long getScenesTxId() {
        return scenesTxId;
    }

    public void setScenesTxId(Long scenesTxId) {
        this.scenesTxId = scenesTxId;
    }
}
