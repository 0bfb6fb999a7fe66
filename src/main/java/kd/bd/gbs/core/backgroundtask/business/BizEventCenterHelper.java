/*
 * Reads the event center's job history to report, per business entity, which bills have events
 * whose latest run in a time window failed, and can ask the event center to rerun such a job. Most
 * public queries first read the events registered on an entity from evt_event and drop those whose
 * numbers are ignored. The event ids are then used as process instance ids when reading job
 * records. The exception listing, the existence check and the retry paging all go through
 * queryLatestErroredRecords, which runs two SQL statements on the workflow route and filters in
 * memory, so only failed jobs with no newer record for the same event and bill survive. The
 * per-bill lookups instead read evt_hijob through the ORM query service and fold several runs of
 * one event into one detail. No state is kept besides the logger, so the methods can be called in
 * any order.
 */
package kd.bd.gbs.core.backgroundtask.business;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.gbs.core.backgroundtask.entity.BgTaskDetailInfo;
import kd.bd.gbs.core.backgroundtask.entity.BgTaskExceptionInfo;
import kd.bd.gbs.core.backgroundtask.entity.TaskDetail;
import kd.bd.gbs.core.backgroundtask.entity.TaskEntity;
import kd.bd.gbs.core.backgroundtask.enums.StatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务事件
 */
public class BizEventCenterHelper {

    /**
     * Used to log query costs, result sizes and retry outcomes.
     */
    private static final Log log = LogFactory.getLog(BizEventCenterHelper.class);

    /**
     * 去掉时间字符串中第一个 '.' 及其后的部分（毫秒），例如：
     * "yyyy-MM-dd HH:mm:ss.S" -> "yyyy-MM-dd HH:mm:ss"；null 或空串返回 ""
     */
    private static String safeSplitDot(String dateStr) {
        // Strings built by Timestamp.toString always carry a fraction such as '.0', so stripping
        // it gives the whole-second form that later string comparisons between end times rely on.
        if (dateStr == null || dateStr.isEmpty()) {
            return "";
        }
        int dotIdx = dateStr.indexOf('.');
        // With no dot, indexOf gives -1 and the input comes back unchanged; a dot at index 0 is
        // not treated as a separator either, so such a string is also returned as is.
        return dotIdx > 0 ? dateStr.substring(0, dotIdx) : dateStr;
    }

    /**
     * 获取有异常的业务数据
     *
     * @param billType          业务实体标识
     * @param beginTime         最早的时间
     * @param size              要获取业务数据的条数
     * @param ignoreTaskNumbers 要忽略的任务编码
     */
    public static List<BgTaskExceptionInfo> getBizEventCenterExceptionInfo(String billType, Timestamp beginTime, Integer size, Set<String> ignoreTaskNumbers) {
        // Start time for the total-cost log lines at both return points.
        long startTime = System.currentTimeMillis();
        List<BgTaskExceptionInfo> bgTaskExceptionInfos = new ArrayList<>();
        // Keyed by business key, so rows of different events for the same bill fold into one
        // exception entry; the list above keeps the order in which bills were first seen.
        Map<String, BgTaskExceptionInfo> map = new HashMap<>(8);
        // 查询该实体所有任务
        DynamicObjectCollection taskCollection = QueryServiceHelper.query("evt_event", "name,number,id"
                , new QFilter[]{new QFilter("entity", "=", billType)});
        List<Long> taskIds = new ArrayList<>(8);
        Map<Long, DynamicObject> pidToEvtMap = new HashMap<>(taskCollection.size());
        for (DynamicObject dynamicObject : taskCollection) {
            // ignoreTaskNumbers must be non-null here, unlike in hasBizEventCenterException, which
            // accepts null.
            if (ignoreTaskNumbers.contains(dynamicObject.getString("number"))) {
                continue;
            }
            // The evt_event id is the process instance id of that event's job records, which is
            // how rows are matched back to an event below.
            Long processinstanceid = dynamicObject.getLong("id");
            taskIds.add(processinstanceid);
            pidToEvtMap.put(processinstanceid, dynamicObject);
        }
        // With no events left there is nothing to query, so an empty list is returned without
        // touching the workflow database.
        if (taskIds.isEmpty()) {
            log.info("getBizEventCenterExceptionInfo cost {}ms, billType={}, taskIds=0, exceptionSize=0",
                    System.currentTimeMillis() - startTime, billType);
            return bgTaskExceptionInfos;
        }
        /*
         * 每个 businesskey 保留最新 errored 记录，按 endtime 降序，取前 size 条
         */
        long sqlCost = System.currentTimeMillis();
        // A null size falls back to 200 rows, as in hasBizEventCenterException.
        List<Object[]> rows = queryLatestErroredRecords(taskIds, beginTime, size == null ? 200 : size, null);
        // A size of zero or less makes queryLatestErroredRecords return no rows at all, so this
        // method then reports no exceptions.
        log.info("getBizEventCenterExceptionInfo SQL cost {}ms, billType={}, pidIn={}, rows={}",
                System.currentTimeMillis() - sqlCost, billType, taskIds.size(), rows.size());

        // rows 按 endtime 降序，同 businesskey 首行即最新 errored
        for (Object[] row : rows) {
            // Row layout follows queryLatestErroredRecords: index 2 is the business key, 3 the
            // process instance id, 4 the end time and 5 the create time, the last two as Timestamp
            // strings or null.
            String businesskey = (String) row[2];
            // Keeps the map from being keyed by a null or empty business key.
            if (businesskey == null || businesskey.isEmpty()) {
                continue;
            }
            Long processinstanceid = (Long) row[3];
            DynamicObject evtNameEntity = pidToEvtMap.get(processinstanceid);
            // Rows are matched only to the events collected above; any other id is skipped.
            if (evtNameEntity == null) {
                continue;
            }
            String createTime = safeSplitDot((String) row[5]);
            String endTime = safeSplitDot((String) row[4]);
            // Every row from queryLatestErroredRecords is an errored job, so the status here is
            // always FAILED.
            String status = StatusEnum.FAILED.getName();
            String name = evtNameEntity.getString("name");
            String number = evtNameEntity.getString("number");

            // Rows arrive newest end time first, so the first row of a bill creates its entry and
            // sets its execute time to that newest end time; later rows for the same bill only add
            // or update details.
            BgTaskExceptionInfo bgTaskExceptionInfo = map.get(businesskey);
            if (bgTaskExceptionInfo != null) {
                List<BgTaskDetailInfo> taskDetailInfos = bgTaskExceptionInfo.getTaskDetailInfos();
                BgTaskDetailInfo bgTaskDetailInfo = null;
                for (BgTaskDetailInfo taskDetailInfo : taskDetailInfos) {
                    // Details are matched on both name and number, so two events sharing a name
                    // but differing in number get separate details.
                    if (taskDetailInfo.getTaskName().equals(name) && taskDetailInfo.getTaskNumber().equals(number)) {
                        bgTaskDetailInfo = taskDetailInfo;
                        break;
                    }
                }
                // A new detail copies source, bill id and bill type from its parent entry, so
                // every detail of one bill carries the same identity.
                if (bgTaskDetailInfo == null) {
                    bgTaskDetailInfo = new BgTaskDetailInfo();
                    bgTaskDetailInfo.setSrcInfo(bgTaskExceptionInfo.getSrcInfo());
                    bgTaskDetailInfo.setBillId(bgTaskExceptionInfo.getBillId());
                    bgTaskDetailInfo.setBillType(bgTaskExceptionInfo.getBillType());
                    bgTaskDetailInfo.setTaskName(name);
                    bgTaskDetailInfo.setTaskStartTime(createTime);
                    bgTaskDetailInfo.setTaskEndTime(endTime);
                    bgTaskDetailInfo.setTaskExecuteResult(status);
                    bgTaskDetailInfo.setTaskNumber(number);
                    bgTaskExceptionInfo.getTaskDetailInfos().add(bgTaskDetailInfo);
                } else {
                    // endTime 格式已统一，字符串比较等价于时间比较
                    String taskEndTime = bgTaskDetailInfo.getTaskEndTime();
                    // The stored end time is replaced only by a strictly later one; an equal end
                    // time leaves the detail unchanged.
                    if (endTime.compareTo(taskEndTime) > 0) {
                        bgTaskDetailInfo.setTaskEndTime(endTime);
                        bgTaskDetailInfo.setTaskExecuteResult(status);
                    }
                }
            } else {
                bgTaskExceptionInfo = new BgTaskExceptionInfo();
                // Entry and details are tagged with the source label 'bizCenter'.
                bgTaskExceptionInfo.setSrcInfo("bizCenter");
                bgTaskExceptionInfo.setBillType(billType);
                bgTaskExceptionInfo.setExcuteTime(endTime);
                bgTaskExceptionInfo.setBillId(businesskey);
                BgTaskDetailInfo bgTaskDetailInfo = new BgTaskDetailInfo();
                bgTaskDetailInfo.setSrcInfo(bgTaskExceptionInfo.getSrcInfo());
                bgTaskDetailInfo.setBillId(bgTaskExceptionInfo.getBillId());
                bgTaskDetailInfo.setBillType(bgTaskExceptionInfo.getBillType());
                bgTaskDetailInfo.setTaskName(name);
                bgTaskDetailInfo.setTaskStartTime(createTime);
                bgTaskDetailInfo.setTaskEndTime(endTime);
                bgTaskDetailInfo.setTaskExecuteResult(status);
                bgTaskDetailInfo.setTaskNumber(number);
                List<BgTaskDetailInfo> bgTaskDetailInfos = new ArrayList<>();
                bgTaskDetailInfos.add(bgTaskDetailInfo);
                bgTaskExceptionInfo.setTaskDetailInfos(bgTaskDetailInfos);
                map.put(businesskey, bgTaskExceptionInfo);
                // The entry is added to the result list only once, on first sight of the bill;
                // later rows change the same object through the map.
                bgTaskExceptionInfos.add(bgTaskExceptionInfo);
            }
        }
        log.info("getBizEventCenterExceptionInfo cost {}ms, billType={}, taskIds={}, exceptionSize={}",
                System.currentTimeMillis() - startTime, billType, taskIds.size(), bgTaskExceptionInfos.size());
        return bgTaskExceptionInfos;
    }

    /**
     * 轻量查询：该实体是否存在异常业务数据（不构造 DTO）
     */
    public static boolean hasBizEventCenterException(String billType, Timestamp beginTime, Integer size, Set<String> ignoreTaskNumbers, Collection<String> ignoreBillIds) {
        long startTime = System.currentTimeMillis();
        DynamicObjectCollection taskCollection = QueryServiceHelper.query("evt_event", "number,id"
                , new QFilter[]{new QFilter("entity", "=", billType)});
        List<Long> taskIds = new ArrayList<>(taskCollection.size());
        for (DynamicObject obj : taskCollection) {
            // A null ignore set is allowed here and means no event is skipped.
            if (ignoreTaskNumbers != null && ignoreTaskNumbers.contains(obj.getString("number"))) {
                continue;
            }
            taskIds.add(obj.getLong("id"));
        }
        if (taskIds.isEmpty()) {
            log.info("hasBizEventCenterException cost {}ms, billType={}, taskIds=0, hasException=false",
                    System.currentTimeMillis() - startTime, billType);
            return false;
        }
        // A null, zero or negative size falls back to 200. For example, size 0 gives rowLimit 200,
        // so this check always queries with a positive limit.
        int rowLimit = (size == null || size <= 0) ? 200 : size;
        List<Object[]> rows = queryLatestErroredRecords(taskIds, beginTime, rowLimit, null);
        // An existing Set is used directly and any other collection is copied into a HashSet; null
        // or empty means no bill is ignored.
        Set<String> ignoreSet = (ignoreBillIds == null || ignoreBillIds.isEmpty())
                ? Collections.<String>emptySet()
                : (ignoreBillIds instanceof Set ? (Set<String>) ignoreBillIds : new HashSet<>(ignoreBillIds));
        // rows 按 endtime 降序，同 businesskey 首行即最新 errored
        boolean hasException = false;
        // Only existence matters, so the loop stops at the first row whose bill is not ignored.
        // Ignored bills are dropped after the query, so if all rowLimit rows belong to ignored
        // bills the answer is false.
        for (Object[] row : rows) {
            String businesskey = (String) row[2];
            if (businesskey == null || businesskey.isEmpty()) {
                continue;
            }
            if (ignoreSet.contains(businesskey)) {
                continue;
            }
            hasException = true;
            break;
        }
        log.info("hasBizEventCenterException cost {}ms, billType={}, taskIds={}, rows={}, hasException={}",
                System.currentTimeMillis() - startTime, billType, taskIds.size(), rows.size(), hasException);
        return hasException;
    }

    /**
     * 获取业务数据上的所有事件
     *
     * @param billType 单据类型
     */
    public static List<TaskEntity> getTaskEntityList(String billType) {
        // Lists every event on the entity with no ignore filter, no job lookup and no logging.
        List<TaskEntity> taskEntityList = new ArrayList<>();
        DynamicObjectCollection evtCollection = QueryServiceHelper.query("evt_event", "number,name,description"
                , new QFilter[]{new QFilter("entity", "=", billType)});
        for (DynamicObject evt : evtCollection) {
            TaskEntity taskEntity = new TaskEntity();
            taskEntity.setTaskNumber(evt.getString("number"));
            taskEntity.setTaskName(evt.getString("name"));
            taskEntity.setTaskDesc(evt.getString("description"));
            taskEntityList.add(taskEntity);
        }
        return taskEntityList;
    }

    /**
     * 获取某张业务数据上的所有事件的执行结果
     *
     * @param billType          单据类型
     * @param billId            业务id
     * @param ignoreTaskNumbers 要忽略的任务编码
     */
    public static List<BgTaskDetailInfo> getTaskInfoByBillNumber(String billType, String billId, Set<String> ignoreTaskNumbers) {
        //先找到所有的事件
        DynamicObjectCollection evtNameEntityCollection = QueryServiceHelper.query("evt_event",
                "name,number,id",
                new QFilter[]{new QFilter("entity", "=", billType)});
        List<Long> processinstanceidLists = new ArrayList<>(evtNameEntityCollection.size());
        Map<Long, DynamicObject> pidToEvtMap = new HashMap<>(evtNameEntityCollection.size());
        for (DynamicObject object : evtNameEntityCollection) {
            // ignoreTaskNumbers must be non-null here.
            if (ignoreTaskNumbers.contains(object.getString("number"))) {
                continue;
            }
            Long processinstanceid = object.getLong("id");
            processinstanceidLists.add(processinstanceid);
            pidToEvtMap.put(processinstanceid, object);
        }
        List<BgTaskDetailInfo> bgTaskDetailInfos = new ArrayList<>();
        //查询事件所有的jobrecord记录
        DynamicObjectCollection jobRecords = QueryServiceHelper.query("evt_hijob"
                , "exceptionmessage,createdate,repeat,processinstanceid,state,endtime,businesskey"
                , new QFilter[]{
                        new QFilter("processinstanceid", "in", processinstanceidLists)
                                .and(new QFilter("businesskey", "=", billId)),}, "endtime desc", 50);
        // The query above returns at most the 50 records of these events on this bill with the
        // latest end times; this map groups them by event name.
        Map<String, BgTaskDetailInfo> map = new HashMap<>();
        for (DynamicObject object : jobRecords) {
            Long processinstanceid = object.getLong("processinstanceid");
            DynamicObject evtNameEntity = pidToEvtMap.get(processinstanceid);
            if (evtNameEntity == null) {
                continue;
            }
            String name = evtNameEntity.getString("name");
            String exceptionmessage = object.getString("exceptionmessage");
            String state = object.getString("state");
            String status;
            // 'completed' maps to success and 'errored' to failure; any other state, including
            // null, counts as running.
            if ("completed".equals(state)) {
                status = StatusEnum.SUCCESS.getName();
            } else if ("errored".equals(state)) {
                status = StatusEnum.FAILED.getName();
            } else {
                status = StatusEnum.RUNNING.getName();
            }
            String createTime = safeSplitDot(object.getString("createdate"));
            String endTime = safeSplitDot(object.getString("endtime"));
            // A job without an end time takes its create time instead, so the string comparison
            // below always has a value to compare.
            if (endTime.isEmpty()) {
                endTime = createTime;
            }
            // Grouping is by event name, not number, so two events with the same name on this
            // entity share one detail.
            BgTaskDetailInfo bgTaskDetailInfo = map.get(name);
            if (bgTaskDetailInfo != null) {
                List<TaskDetail> taskDetailList = bgTaskDetailInfo.getTaskDetailList();
                String taskEndTime = bgTaskDetailInfo.getTaskEndTime();
                // 这条记录的结束时间大于上一条记录的结束时间，更新主信息
                // endTime 格式已统一为 "yyyy-MM-dd HH:mm:ss"，字符串按字典序即时间序
                if (endTime.compareTo(taskEndTime) > 0) {
                    // 同一个事件有多条执行记录时，取endTime较新的那一个
                    bgTaskDetailInfo.setTaskEndTime(endTime);
                    bgTaskDetailInfo.setTaskExecuteResult(status);
                    bgTaskDetailInfo.setTaskExecuteResultDesc(exceptionmessage);
                    bgTaskDetailInfo.setTaskExecuteDisplayResult(exceptionmessage);
                }
                // Each detail keeps at most 50 run entries, but a later record still updates the
                // summary fields even when the list is full.
                if (taskDetailList.size() < 50) {
                    TaskDetail taskDetail = new TaskDetail();
                    taskDetail.setTaskStatus(status);
                    taskDetail.setTaskExcuteResult(exceptionmessage);
                    taskDetail.setTaskDisplayReslut(exceptionmessage);
                    taskDetail.setTaskExcuteTime(createTime);
                    taskDetail.setTaskName(name);
                    taskDetailList.add(taskDetail);
                }
            } else {
                // The first record seen for a name fills the summary; afterwards only end time,
                // status and messages can change, and the start time stays from this record.
                bgTaskDetailInfo = new BgTaskDetailInfo();
                bgTaskDetailInfo.setTaskExecuteResultDesc(exceptionmessage);
                bgTaskDetailInfo.setTaskExecuteDisplayResult(exceptionmessage);
                bgTaskDetailInfo.setTaskStartTime(createTime);
                bgTaskDetailInfo.setTaskEndTime(endTime);
                bgTaskDetailInfo.setTaskExecuteResult(status);
                bgTaskDetailInfo.setTaskName(name);
                bgTaskDetailInfo.setTaskNumber(evtNameEntity.getString("number"));
                bgTaskDetailInfo.setSrcInfo("bizCenter");
                bgTaskDetailInfo.setBillId(billId);
                bgTaskDetailInfo.setBillType(billType);
                TaskDetail taskDetail = new TaskDetail();
                taskDetail.setTaskStatus(status);
                taskDetail.setTaskExcuteResult(exceptionmessage);
                taskDetail.setTaskDisplayReslut(exceptionmessage);
                taskDetail.setTaskExcuteTime(createTime);
                taskDetail.setTaskName(name);
                List<TaskDetail> taskDetails = new ArrayList<>();
                taskDetails.add(taskDetail);
                bgTaskDetailInfo.setTaskDetailList(taskDetails);
                bgTaskDetailInfos.add(bgTaskDetailInfo);
                map.put(name, bgTaskDetailInfo);
            }
        }
        return bgTaskDetailInfos;
    }

    /**
     * 获取事件上n天的所有任务执行情况
     *
     * @param billTypes  单据类型
     * @param recentDays 获取近多少天的数据
     * @param maxId      通过id进行继续获取
     * @param pageSize   每页条数
     */
    public static Map<String, List<BgTaskDetailInfo>> getAllRetryTaskInfo(List<String> billTypes, int recentDays, long maxId, int pageSize) {
        // Maps bill type to its retry candidates; a bill type with no surviving rows gets no key.
        Map<String, List<BgTaskDetailInfo>> map = new HashMap<>();
        // A null or empty list of bill types gives an empty map without any query.
        if (billTypes == null || billTypes.isEmpty()) {
            return map;
        }
        // 各单据类型的事件（忽略的任务编码除外），记录事件id -> 单据类型、事件编码
        List<Long> taskIds = new ArrayList<>();
        Map<Long, String> pidToBillTypeMap = new HashMap<>();
        Map<Long, String> pidToNumberMap = new HashMap<>();
        for (String billType : billTypes) {
            // Ignored event numbers are read separately for each bill type.
            Set<String> ignoreTaskNumbers = BackgroundTaskServiceHelper.getIgnoreTaskNumbers(billType);
            DynamicObjectCollection taskCollection = QueryServiceHelper.query("evt_event", "number,id"
                    , new QFilter[]{new QFilter("entity", "=", billType)});
            for (DynamicObject evt : taskCollection) {
                String number = evt.getString("number");
                if (ignoreTaskNumbers.contains(number)) {
                    continue;
                }
                Long processinstanceid = evt.getLong("id");
                taskIds.add(processinstanceid);
                pidToBillTypeMap.put(processinstanceid, billType);
                pidToNumberMap.put(processinstanceid, number);
            }
        }
        // The window starts recentDays before the current moment; for example, 7 covers the last
        // seven days and 0 starts at now.
        Timestamp beginTime = Timestamp.valueOf(LocalDateTime.now().minusDays(recentDays));
        // 游标模式：fid > maxId，按 fid 升序，每个 (事件, 单据) 只保留最新且失败的记录
        List<Object[]> rows = queryLatestErroredRecords(taskIds, beginTime, pageSize, maxId);
        for (Object[] row : rows) {
            Long processinstanceid = (Long) row[3];
            String billType = pidToBillTypeMap.get(processinstanceid);
            BgTaskDetailInfo bgTaskDetailInfo = new BgTaskDetailInfo();
            // maxId is a primitive, so cursor mode is always used here and rows come in ascending
            // record id; the largest id on a page can be passed back as maxId to read the next
            // page.
            bgTaskDetailInfo.setId((Long) row[0]);
            bgTaskDetailInfo.setTaskNumber(pidToNumberMap.get(processinstanceid));
            bgTaskDetailInfo.setBillId((String) row[2]);
            bgTaskDetailInfo.setBillType(billType);
            // 重试引擎以最后一条明细的时间（失败记录的结束时间）计算退避
            TaskDetail taskDetail = new TaskDetail();
            taskDetail.setTaskExcuteTime(safeSplitDot((String) row[4]));
            List<TaskDetail> taskDetails = new ArrayList<>();
            taskDetails.add(taskDetail);
            bgTaskDetailInfo.setTaskDetailList(taskDetails);
            // computeIfAbsent creates the list for a bill type on its first row.
            map.computeIfAbsent(billType, k -> new ArrayList<>()).add(bgTaskDetailInfo);
        }
        log.info("getAllRetryTaskInfo billTypes={}, maxId={}, pageSize={}, rows={}", billTypes.size(), maxId, pageSize, rows.size());
        return map;
    }

    /**
     * 批量获取事件执行结果
     *
     * @param billType          单据类型
     * @param billIds           单据id
     * @param ignoreTaskNumbers 要忽略的任务编码
     */
    public static Map<Object, List<BgTaskDetailInfo>> getExceptionTaskInfo(String billType, List<Object> billIds, Set<String> ignoreTaskNumbers) {
        // Keys are the bill id objects as passed in, not their string forms.
        Map<Object, List<BgTaskDetailInfo>> map = new HashMap<>();
        for (Object billId : billIds) {
            // Each bill costs two queries through getTaskInfoByBillNumber: one for the events and
            // one for the job records.
            List<BgTaskDetailInfo> taskInfoByBillNumber = getTaskInfoByBillNumber(billType, String.valueOf(billId), ignoreTaskNumbers);
            // 删除执行成功的
            taskInfoByBillNumber.removeIf(
                    bgTaskDetailInfo -> StatusEnum.SUCCESS.getName().equals(bgTaskDetailInfo.getTaskExecuteResult()));
            // A bill drops out when all its details succeeded or none ran; running and failed
            // details stay.
            if (!taskInfoByBillNumber.isEmpty()) {
                map.put(billId, taskInfoByBillNumber);
            }
        }
        return map;
    }

    /**
     * 重试业务事件：让事件中心重新执行该事件在该单据上最新的失败作业
     *
     * @param taskNumber 事件编码
     * @param billId     业务id
     */
    public static void retry(String taskNumber, String billId) {
        // Events are looked up by number with no entity filter, so every event with this number
        // contributes its id.
        DynamicObjectCollection evtCollection = QueryServiceHelper.query("evt_event", "id"
                , new QFilter[]{new QFilter("number", "=", taskNumber)});
        List<Long> processinstanceids = new ArrayList<>(evtCollection.size());
        for (DynamicObject evt : evtCollection) {
            processinstanceids.add(evt.getLong("id"));
        }
        // Picks the single errored job of these events on this bill with the latest end time.
        DynamicObjectCollection jobs = QueryServiceHelper.query("evt_hijob", "id"
                , new QFilter[]{new QFilter("processinstanceid", "in", processinstanceids)
                        .and(new QFilter("businesskey", "=", billId))
                        .and(new QFilter("state", "=", "errored"))}, "endtime desc", 1);
        // With no errored job there is nothing to rerun, so the call only logs and returns.
        if (jobs.isEmpty()) {
            log.info("retry no errored job, taskNumber={}, billId={}", taskNumber, billId);
            return;
        }
        Object jobId = jobs.get(0).get("id");
        // The job id is handed to EventJobService.retryJob through the dispatch service; what the
        // rerun does is up to that service.
        DispatchServiceHelper.invokeBizService("bos", "evt", "EventJobService", "retryJob", jobId);
        log.info("retry job {}, taskNumber={}, billId={}", jobId, taskNumber, billId);
    }

    /**
     * 查询各 (processinstanceid, businesskey) 组内最新的 errored 记录。
     * <p>
     * stage1 捞取 limit*5 行 endtime > beginTime 的 errored 记录作为 candidate；
     * stage2 对 candidate 的 (pid, bk) 组求窗口内 MAX(endtime)（含任意状态）；
     * stage3 在应用层只保留 endtime 等于组内 MAX 的 candidate，最多 limit 条。
     *
     * @param pids      候选 processinstanceid 集合（来自 evt_event.id）
     * @param beginTime 时间窗口起点
     * @param limit     输出 candidate 的上限
     * @param minFid    为 null 时按 endtime DESC 排序；非 null 时只取 fid > minFid 的记录，按 fid ASC 排序
     * @return 每个 candidate 一行的 Object[]{id, entitynumber, businesskey, processinstanceid,
     * endtime, createdate}，顺序同 stage1，最多 limit 条
     */
    private static List<Object[]> queryLatestErroredRecords(List<Long> pids, Timestamp beginTime, int limit, Long minFid) {
        // No ids or a non-positive limit leaves nothing to look up, so both SQL statements are
        // skipped.
        if (pids == null || pids.isEmpty() || limit <= 0) {
            return Collections.emptyList();
        }
        // A non-null minFid switches to paging by record id ascending; otherwise the newest
        // failures come first.
        boolean useCursor = minFid != null;
        // stage1 多捞 limit*5 行，供应用层过滤后仍能凑够 limit 条
        int stage1Limit = limit * 5;

        // stage1：捞 candidate（errored，按 endtime DESC 或 fid ASC）
        StringBuilder pidIn = new StringBuilder();
        // One placeholder per process instance id, so three ids give '?,?,?'; the values are bound
        // as parameters, not concatenated.
        for (int i = 0; i < pids.size(); i++) {
            if (i > 0) {
                pidIn.append(',');
            }
            pidIn.append('?');
        }
        StringBuilder s1 = new StringBuilder(384);
        // TOP caps the candidates in SQL itself; for example, limit 200 reads at most 1000 errored
        // rows.
        s1.append("SELECT TOP ").append(stage1Limit)
                .append(" h.fid AS id, h.fentitynumber AS entitynumber,")
                .append(" h.fbusinesskey AS businesskey, h.fprocessinstanceid AS processinstanceid,")
                .append(" h.fendtime AS endtime, h.fcreatedate AS createdate")
                .append(" FROM t_evt_hijobrecord h")
                .append(" WHERE h.fprocessinstanceid IN (").append(pidIn).append(')')
                .append(" AND h.fendtime > ?")
                .append(" AND h.fstate = 'errored'");
        // The cursor filter and the id ordering are added together, so each page continues after
        // the last id seen.
        if (useCursor) {
            s1.append(" AND h.fid > ?").append(" ORDER BY h.fid ASC");
        } else {
            s1.append(" ORDER BY h.fendtime DESC");
        }

        // Parameter order must match the placeholders: all ids, then beginTime, then minFid in
        // cursor mode. For example, three ids with a cursor give five parameters.
        Object[] s1Params = new Object[pids.size() + 1 + (useCursor ? 1 : 0)];
        int idx1 = 0;
        for (Long pid : pids) {
            s1Params[idx1++] = pid;
        }
        s1Params[idx1++] = beginTime;
        if (useCursor) {
            s1Params[idx1] = minFid;
        }

        // Timestamps become strings through Timestamp.toString, so stage 3 can compare them with
        // the stage 2 maxima, formatted the same way, by string equality.
        List<Object[]> stage1Rows = DB.query(DBRoute.workflow, s1.toString(), s1Params, rs -> {
            List<Object[]> rs1 = new ArrayList<>();
            while (rs.next()) {
                Timestamp endTs = rs.getTimestamp("endtime");
                Timestamp createTs = rs.getTimestamp("createdate");
                rs1.add(new Object[]{
                        rs.getLong("id"),
                        rs.getString("entitynumber"),
                        rs.getString("businesskey"),
                        rs.getLong("processinstanceid"),
                        endTs == null ? null : endTs.toString(),
                        createTs == null ? null : createTs.toString()
                });
            }
            return rs1;
        });
        if (stage1Rows.isEmpty()) {
            return Collections.emptyList();
        }

        // stage2：对 candidate 的 (pid, bk) 组，在 beginTime 窗口内求 MAX(endtime)（含任意状态）
        // 若该 MAX 等于 candidate 自身的 endtime，说明它就是该组窗口内最新记录；
        // 否则该组已有更新记录（可能 completed，也可能另一条 errored），candidate 被淘汰。
        Set<Long> pidSet = new HashSet<>(stage1Rows.size());
        // Ids and keys are collected only from rows with a non-empty business key, the same rows
        // stage 3 will consider.
        Set<String> bkSet = new HashSet<>(stage1Rows.size());
        for (Object[] row : stage1Rows) {
            String bk = (String) row[2];
            if (bk != null && !bk.isEmpty()) {
                bkSet.add(bk);
                pidSet.add((Long) row[3]);
            }
        }
        // If every candidate lacks a business key, no group can be checked and nothing is
        // returned.
        if (bkSet.isEmpty()) {
            return Collections.emptyList();
        }

        // Stage 2 filters on all ids and all keys independently, so it may return groups that no
        // candidate belongs to; stage 3 never looks those up.
        Long[] pidArr = pidSet.toArray(new Long[0]);
        String[] bkArr = bkSet.toArray(new String[0]);
        StringBuilder pidIn2 = new StringBuilder();
        for (int i = 0; i < pidArr.length; i++) {
            if (i > 0) {
                pidIn2.append(',');
            }
            pidIn2.append('?');
        }
        StringBuilder bkIn = new StringBuilder();
        for (int i = 0; i < bkArr.length; i++) {
            if (i > 0) {
                bkIn.append(',');
            }
            bkIn.append('?');
        }

        // stage2 用 endtime >= beginTime，所有状态都参与 MAX
        String s2Sql = "SELECT fprocessinstanceid AS pid, fbusinesskey AS bk, MAX(fendtime) AS maxend"
                + " FROM t_evt_hijobrecord"
                + " WHERE fprocessinstanceid IN (" + pidIn2 + ")"
                + "   AND fbusinesskey IN (" + bkIn + ")"
                + "   AND fendtime >= ?"
                + " GROUP BY fprocessinstanceid, fbusinesskey";
        // Parameters follow placeholder order: ids, business keys, then beginTime.
        Object[] s2Params = new Object[pidArr.length + bkArr.length + 1];
        int idx2 = 0;
        for (Long p : pidArr) s2Params[idx2++] = p;
        for (String b : bkArr) s2Params[idx2++] = b;
        s2Params[idx2] = beginTime;

        // The key joins id and business key with '#'; for example, id 42 and key 'B1' give
        // '42#B1', and stage 3 builds the same key from each candidate.
        Map<String, String> maxEndMap = DB.query(DBRoute.workflow, s2Sql, s2Params, rs -> {
            Map<String, String> m = new HashMap<>();
            while (rs.next()) {
                Timestamp maxTs = rs.getTimestamp("maxend");
                String key = rs.getLong("pid") + "#" + rs.getString("bk");
                // A group whose end times are all null yields a null maximum, which stage 3 treats
                // as not latest.
                m.put(key, maxTs == null ? null : maxTs.toString());
            }
            return m;
        });

        // stage3：应用层过滤——只保留 errored-latest 的 candidate，再取前 limit 条
        List<Object[]> result = new ArrayList<>(Math.min(limit, stage1Rows.size()));
        // Candidates are walked in stage 1 order, so the output keeps either end time descending
        // or id ascending order.
        for (Object[] row : stage1Rows) {
            String bk = (String) row[2];
            if (bk == null || bk.isEmpty()) {
                continue;
            }
            Long pid = (Long) row[3];
            String endTime = (String) row[4];
            // A candidate without an end time cannot be compared with its group maximum and is
            // dropped.
            if (endTime == null) {
                continue;
            }
            // candidate 自己是组内窗口 MAX 才真正算“errored 且最新”；
            // 否则该组已有更新 record（可能 completed，也可能另一条 errored），candidate 淘汰
            String maxEnd = maxEndMap.get(pid + "#" + bk);
            // Example: a candidate ending at T1 in a group whose maximum is a later completed run
            // at T2 fails the equality check and is dropped; if T1 is the maximum it is kept. Two
            // errored records tied at the maximum both pass.
            if (maxEnd == null || !endTime.equals(maxEnd)) continue;

            result.add(row);
            // Stops once limit rows are kept. Fewer rows come back when too many of the limit
            // times five candidates fail the check.
            if (result.size() >= limit) {
                break;
            }
        }
        return result;
    }
}
