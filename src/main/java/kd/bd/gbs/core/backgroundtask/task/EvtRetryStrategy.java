/*
 * Business event retry strategy: pages come from BizEventCenterHelper, and each retry is sent by
 * task number and bill id.
 */
package kd.bd.gbs.core.backgroundtask.task;

import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.backgroundtask.business.BizEventCenterHelper;
import kd.bd.gbs.core.backgroundtask.entity.BgTaskDetailInfo;

public class EvtRetryStrategy extends AbstractRetryStrategy {
    protected EvtRetryStrategy(List<String> billTypeList, int lastDay, int num) {
        super(billTypeList, lastDay, num);
    }

    @Override
    protected Map<String, List<BgTaskDetailInfo>> getAllRetryTaskInfo(List<String> billTypeList, int lastDay, long maxId, int pageSize) {
        return BizEventCenterHelper.getAllRetryTaskInfo(billTypeList, lastDay, maxId, pageSize);
    }

    @Override
    protected void doTry(Map<String, Object> params) {
        String taskNumber = (String) params.get("taskNumber");
        String billId = (String) params.get("billId");
        BizEventCenterHelper.retry(taskNumber, billId);
    }
}
