/*
 * TCC retry strategy: pages come from KdtxServiceHelper, and each retry is sent with the task
 * number and a combined bill key.
 */
package kd.bd.gbs.core.backgroundtask.task;

import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.backgroundtask.business.KdtxServiceHelper;
import kd.bd.gbs.core.backgroundtask.entity.BgTaskDetailInfo;

public class TccRetryStrategy extends AbstractRetryStrategy {
    protected TccRetryStrategy(List<String> billTypeList, int lastDay, int num) {
        super(billTypeList, lastDay, num);
    }

    @Override
    protected Map<String, List<BgTaskDetailInfo>> getAllRetryTaskInfo(List<String> billTypeList, int lastDay, long maxId, int pageSize) {
        return KdtxServiceHelper.getAllRetryTaskInfo(billTypeList, lastDay, maxId, pageSize);
    }

    @Override
    protected void doTry(Map<String, Object> params) {
        String taskNumber = (String) params.get("taskNumber");
        String billType = (String) params.get("billType");
        String billId = (String) params.get("billId");
        KdtxServiceHelper.retry(taskNumber, billType + "#" + billId);
    }
}
