/*
 * Drives paged retries of failed background tasks, leaving the page fetch and the actual retry
 * call to subclasses. execute pulls pages through getAllRetryTaskInfo with a rising maxId. For
 * each page it takes a distributed lock, loads the stored retry counts from gbs_bgtryinfo in one
 * query, and calls doTry for every task whose exponential backoff delay has passed. It then saves
 * the created or incremented count records in one batch. Count keys have the form
 * billType#billId#taskNumber on both the read and the write side. A run ends on an empty page, on
 * a page whose ids do not advance maxId, or after 5000 retries.
 */
package kd.bd.gbs.core.backgroundtask.task;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.gbs.core.backgroundtask.entity.BgTaskDetailInfo;
import kd.bd.gbs.core.backgroundtask.entity.TaskDetail;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.time.DateUtils;

public abstract class AbstractRetryStrategy {
    // 重试公共逻辑：
    // 1. 获取所有重试信息
    // 2. 根据次数和最后执行时间判断是否需要重试
    // 3. 需要重试，执行重试请求，生成/更新重试数量，并加入批量保存集合
    // 4. 批量保存
    private static Log logger = LogFactory.getLog(AbstractRetryStrategy.class);

    protected final List<String> billTypeList;
    protected final int lastDay;
    /**
     * Base exponent of the backoff: a task with n recorded retries waits 2^(num+n) seconds after
     * its last execution time.
     */
    protected final int num;

    protected AbstractRetryStrategy(List<String> billTypeList, int lastDay, int num) {
        this.billTypeList = billTypeList;
        this.lastDay = lastDay;
        this.num = num;
    }

    /**
     * A null or empty result ends execute. The page's ids must rise above maxId, or execute stops
     * without processing that page.
     */
    protected abstract Map<String, List<BgTaskDetailInfo>> getAllRetryTaskInfo(List<String> billTypeList, int lastDay, long maxId, int pageSize);
    /**
     * Receives taskNumber, billType and billId under those keys. If it throws, the exception
     * leaves execute after the lock is released, and the count records gathered for that page are
     * not saved.
     */
    protected abstract void doTry(Map<String, Object> params);

    /**
     * Scoped by tenant, account and the concrete subclass name, so the TCC and event strategies
     * never share a lock.
     */
    protected String getLockKey() {
        return RequestContext.get().getTenantId() + "_" + RequestContext.get().getAccountId() + "_gbs_bg_retry_" + this.getClass().getSimpleName();
    }

    /**
     * Counts doTry calls across all pages of one execute call, not per page.
     */
    private static final int MAX_RETRY_COUNT = 5000;

    public void execute() {
        int pageSize = 5000;
        Date now = new Date();
        int retryCount = 0;
        // 记录maxId，递增，每一批数据（主要用于防止死循环）
        long maxId = 0L;
        int batch = 0;

        while (true) {
            Map<String, List<BgTaskDetailInfo>> allRetryTaskInfo = this.getAllRetryTaskInfo(billTypeList, lastDay, maxId, pageSize);
            if (allRetryTaskInfo == null || allRetryTaskInfo.isEmpty()) {
                return;
            }

            // 获取本批次最大id，防止死循环
            long newMaxId = getMaxId(allRetryTaskInfo);
            if (newMaxId <= maxId) {
                // 如果maxId没有推进，防死循环
                logger.warn("后台任务重试引擎，maxId未推进，退出循环防止死循环，当前maxId：{}", maxId);
                return;
            }
            maxId = newMaxId;

            // The batch index is appended, so each page locks its own key. The finally block
            // releases it, including on the early return when the retry cap is reached.
            String lockKey = getLockKey() + "_batch_" + batch;
            DLock lock = DLock.create(lockKey, "gbs_bg_retry");
            try {
                lock.lock();
                // 批量查询重试次数映射关系
                Map<String, Integer> tryNumMap = batchQueryTryNum(allRetryTaskInfo);
                DynamicObjectCollection batchSaveCollection = new DynamicObjectCollection();
                for (Map.Entry<String, List<BgTaskDetailInfo>> stringListEntry : allRetryTaskInfo.entrySet()) {
                    List<BgTaskDetailInfo> taskList = stringListEntry.getValue();
                    for (BgTaskDetailInfo bgTaskDetailInfo : taskList) {
                        // Checked before each task, so no more than 5000 retries happen per run;
                        // records gathered so far are saved before returning.
                        if (retryCount >= MAX_RETRY_COUNT) {
                            if (!batchSaveCollection.isEmpty()) {
                                SaveServiceHelper.save(batchSaveCollection.toArray(new DynamicObject[0]));
                            }
                            logger.info("后台任务重试引擎，已达到最大重试次数{}，退出", MAX_RETRY_COUNT);
                            return;
                        }
                        String taskNumber = bgTaskDetailInfo.getTaskNumber();
                        List<TaskDetail> taskDetailList = bgTaskDetailInfo.getTaskDetailList();
                        // Without detail rows there is no execution time to measure the delay
                        // from, so the task is skipped.
                        if (taskDetailList == null || taskDetailList.isEmpty()) {
                            continue;
                        }
                        Object billId = bgTaskDetailInfo.getBillId();
                        String billType = bgTaskDetailInfo.getBillType();
                        String tryNumKey = billType + "#" + billId + "#" + taskNumber;
                        int currentTryNum = tryNumMap.getOrDefault(tryNumKey, 0);
                        // After 12 recorded retries for the same key, the task is no longer
                        // retried.
                        if (currentTryNum >= 12) {
                            continue;
                        }
                        // Example: num 3 and currentTryNum 2 give 2^5 = 32 seconds after the last
                        // execution time.
                        int secondsToAdd = (int) Math.pow(2, num + currentTryNum);
                        if (secondsToAdd < 0) {
                            continue;
                        }
                        // The last detail row supplies the base time for the delay.
                        String taskExecuteTime = taskDetailList.get(taskDetailList.size() - 1).getTaskExcuteTime();
                        logger.info("后台任务重试引擎，taskNumber：{}，第一次重试的时间:{},业务主键：{}", taskNumber, taskExecuteTime, billType + "#" + billId);
                        try {
                            Date exeTime = DateUtils.parseDate(taskExecuteTime, "yyyy-MM-dd HH:mm:ss");
                            Date date = DateUtils.addSeconds(exeTime, secondsToAdd);
                            // now is captured once at the start of execute, so every page compares
                            // against the same instant, and new count records use it as
                            // createdate.
                            if (date.before(now)) {
                                Map<String, Object> params = new HashMap<>();
                                params.put("taskNumber", taskNumber);
                                params.put("billType", billType);
                                params.put("billId", billId);
                                this.doTry(params);
                                retryCount++;
                                // The count record is only built after doTry returns normally.
                                DynamicObject object = generateTryNumDyn(taskNumber, billType, billId, now, currentTryNum);
                                batchSaveCollection.add(object);
                            }
                        } catch (ParseException e) {
                            logger.error("重试失败", e);
                        }
                    }
                }
                if (!batchSaveCollection.isEmpty()) {
                    SaveServiceHelper.save(batchSaveCollection.toArray(new DynamicObject[0]));
                }
            } finally {
                lock.unlock();
            }
            batch++;
        }
    }

    // maxId为本批次最大id
    private long getMaxId(Map<String, List<BgTaskDetailInfo>> allRetryTaskInfo) {
        long max = 0L;
        for (List<BgTaskDetailInfo> taskList : allRetryTaskInfo.values()) {
            for (BgTaskDetailInfo info : taskList) {
                if (info.getId() != null && info.getId() > max) {
                    max = info.getId();
                }
            }
        }
        return max;
    }

    /**
     * Each field is filtered with its own in clause, so rows for unrelated combinations can come
     * back. They are keyed by the full triple, and a lookup only matches an exact billType, billId
     * and taskNumber.
     */
    private Map<String, Integer> batchQueryTryNum(Map<String, List<BgTaskDetailInfo>> allRetryTaskInfo) {
        Map<String, Integer> tryNumMap = new HashMap<>();
        Set<String> taskNumbers = new HashSet<>();
        Set<String> billTypes = new HashSet<>();
        Set<Object> billIds = new HashSet<>();
        for (List<BgTaskDetailInfo> taskList : allRetryTaskInfo.values()) {
            for (BgTaskDetailInfo info : taskList) {
                taskNumbers.add(info.getTaskNumber());
                billTypes.add(info.getBillType());
                billIds.add(info.getBillId());
            }
        }
        // Every task adds an entry here, so this is empty only when the page holds no tasks.
        if (taskNumbers.isEmpty()) {
            return tryNumMap;
        }
        QFilter[] filters = new QFilter[] {
            new QFilter("type", "=", "1"),
            new QFilter("tasknumber", "in", taskNumbers),
            new QFilter("billtype", "in", billTypes),
            new QFilter("billid", "in", billIds)
        };
        DynamicObjectCollection results = QueryServiceHelper.query(
            "gbs_bgtryinfo",
            "billtype,billid,tasknumber,trynum",
            filters
        );
        if (results != null) {
            for (DynamicObject obj : results) {
                // Built exactly like tryNumKey in execute so the two sides match.
                String key = obj.getString("billtype") + "#" + obj.get("billid") + "#" + obj.getString("tasknumber");
                tryNumMap.put(key, obj.getInt("trynum"));
            }
        }
        return tryNumMap;
    }

    /**
     * With no stored count, a new type-1 record starting at trynum 1 is built. Otherwise the
     * existing record is loaded by the same four fields and raised by one; for example
     * currentTryNum 4 saves trynum 5.
     */
    private static DynamicObject generateTryNumDyn(String taskNumber, String billType, Object billId, Date now, int currentTryNum) {
        DynamicObject dynamicObject;
        if (currentTryNum == 0) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("gbs_bgtryinfo");
            dynamicObject.set("createdate", now);
            dynamicObject.set("type", "1");
            dynamicObject.set("billid", billId);
            dynamicObject.set("tasknumber", taskNumber);
            dynamicObject.set("trynum", 1);
            dynamicObject.set("billtype", billType);
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(
                    "gbs_bgtryinfo",
                    new QFilter[]{
                            new QFilter("billtype", "=", billType),
                            new QFilter("type", "=", "1"),
                            new QFilter("billid", "=", billId),
                            new QFilter("tasknumber", "=", taskNumber)
                    });
            dynamicObject.set("trynum", currentTryNum + 1);
        }
        return dynamicObject;
    }
}
