/*
 * Blocks an operation on bills that still have exception background tasks. validate takes the bill
 * type from the first entity and looks up which service numbers block the current operation key.
 * It then queries both the event-center and reliable-transaction helpers for each bill's exception
 * tasks, leaving out ignored task numbers. extractIdByTask collects the ids of bills whose tasks
 * hit a blocking service, and each such bill gets one error message.
 */
package kd.bd.gbs.core.backgroundtask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.gbs.core.backgroundtask.business.BackgroundTaskServiceHelper;
import kd.bd.gbs.core.backgroundtask.business.BizEventCenterHelper;
import kd.bd.gbs.core.backgroundtask.business.KdtxServiceHelper;
import kd.bd.gbs.core.backgroundtask.entity.BgTaskDetailInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 后台任务阻断功能
 */
public class BackgroundTaskValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(BackgroundTaskValidator.class);


    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        final String operateKey = this.getOperateKey();
        if (dataEntities.length == 0) {
            return;
        }
        // Only the first entity decides the bill type, and so the configuration used for every
        // entity in the batch.
        DynamicObject dataEntity = dataEntities[0].getDataEntity();
        String billType = dataEntity.getDataEntityType().getName();
        try {
            Map<String, List<String>> backgroundTaskConfig = BackgroundTaskServiceHelper.getBackgroundTaskConfig(billType);
            // No configuration, or no entry for this operation key, means nothing is blocked.
            if (backgroundTaskConfig == null || !backgroundTaskConfig.containsKey(operateKey)) {
                return;
            }
            final List<String> serviceTypes = backgroundTaskConfig.get(operateKey);
            // Filled from both sources, so a bill flagged by both still gets only one message.
            Set<Object> ids = new HashSet<>();
            Set<String> ignoreTaskNumbers = BackgroundTaskServiceHelper.getIgnoreTaskNumbers(billType);
            // Keyed by bill primary key; duplicate ids make toMap throw, which the catch below
            // logs.
            final Map<Object, ExtendedDataEntity> idMapping = Arrays.stream(dataEntities).collect(Collectors.toMap(ExtendedDataEntity::getBillPkId, e -> e));
            // 从事件中心查询的异常任务
            Map<Object, List<BgTaskDetailInfo>> bizEvtMap = BizEventCenterHelper.getExceptionTaskInfo(billType, new ArrayList<>(idMapping.keySet()), ignoreTaskNumbers);
            extractIdByTask(serviceTypes, ids, bizEvtMap);
            // 从可靠事务查询的异常任务

            Map<Object, List<BgTaskDetailInfo>> kdtxMap = KdtxServiceHelper.getExceptionTaskInfo(billType, new ArrayList<>(idMapping.keySet()), ignoreTaskNumbers);
            extractIdByTask(serviceTypes, ids, kdtxMap);

            for (Object id : ids) {
                addMessage(idMapping.get(id), ResManager.loadKDString("该单据存在异常任务，请在单据详情页点击侧边栏异常服务图标，查看异常信息进行处理。", "BackgroundTaskValidator_0", "bd-gbs-core"));
            }
        } catch (Exception e) {
            // Any failure here is logged and swallowed, so the operation goes ahead without
            // messages.
            LOG.error("后台任务阻断操作异常", e);
        }
    }


    /**
     * Adds each bill id whose task numbers overlap the blocking service numbers. For example,
     * serviceTypes [A, B] with tasks [C, B] leave [B] after retainAll, so the id is added, while
     * tasks [C] leave nothing. numberList is freshly collected, so retainAll does not touch the
     * task info.
     */
    private static void extractIdByTask(List<String> serviceTypes, Set<Object> ids, Map<Object, List<BgTaskDetailInfo>> taskMap) {
        for (Map.Entry<Object, List<BgTaskDetailInfo>> entry : taskMap.entrySet()) {
            Object key = entry.getKey();
            List<BgTaskDetailInfo> value = entry.getValue();
            List<String> numberList = value.stream().map(BgTaskDetailInfo::getTaskNumber).collect(Collectors.toList());
            // 通过交集运算, 判断当前业务单据是否拦截业务操作
            numberList.retainAll(serviceTypes);

            if (!numberList.isEmpty()) {
                ids.add(key);
            }
        }
    }
}
