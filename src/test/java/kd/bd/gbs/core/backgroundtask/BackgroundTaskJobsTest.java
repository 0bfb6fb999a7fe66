/*
 * Exercises the background-task features end to end: the validator that blocks operations on bills
 * with failed tasks, config inheritance from a parent form, the retry job with back-off,
 * service-type sync, exception listings, per-bill task history, the unignored-failure flags,
 * manual retry and config reading. setUp clears every store and recording service, sets a request
 * context, and seeds two transaction scenes and two events, so each test starts from the same
 * data. The helpers write rows straight into the tables: tx writes a transaction, its business key
 * and one log at once, and job writes both the event-center entity and its workflow table row.
 */
package kd.bd.gbs.core.backgroundtask;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptySet;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bd.gbs.core.backgroundtask.business.BackgroundTaskServiceHelper;
import kd.bd.gbs.core.backgroundtask.business.BizEventCenterHelper;
import kd.bd.gbs.core.backgroundtask.business.KdtxServiceHelper;
import kd.bd.gbs.core.backgroundtask.entity.BgTaskDetailInfo;
import kd.bd.gbs.core.backgroundtask.entity.BgTaskExceptionInfo;
import kd.bd.gbs.core.backgroundtask.enums.StatusEnum;
import kd.bd.gbs.core.backgroundtask.task.BackgroundSynServiceTypeTask;
import kd.bd.gbs.core.backgroundtask.task.BackgroundTryTask;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.evt.service.EventJobService;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.service.RecordingDtxTxDispatchService;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Background-task jobs: tasks come from the distributed-transaction tables (route "sys": scenes TCC1 = 100,
 * TCC2 = 200) and the event center (events EVT1 = 501, EVT2 = 502 of bill type test_bgbill).
 */
public class BackgroundTaskJobsTest {

    private static final String BILL = "test_bgbill";
    private static final String CHILD = "test_bgchild";
    private static final DBRoute SYS = DBRoute.of("sys");
    private static final String FAILED = StatusEnum.FAILED.getName();
    private static final String SUCCESS = StatusEnum.SUCCESS.getName();

    @Before
    public void setUp() {
        // Every store and recording service is reset so that rows and retry records from an
        // earlier test cannot leak into this one.
        DataStore.clear();
        DB.reset();
        RecordingDtxTxDispatchService.clear();
        EventJobService.clear();
        // The retry task is later run with RequestContext.get(), so a context must be in place
        // here.
        RequestContext context = new RequestContext();
        context.setTenantId("t1");
        context.setAccountId("a1");
        RequestContext.set(context);
        sql(SYS, "insert into t_cbs_dtx_tx_scenes values (100, 'TCC1', '扣减库存', '库存'), (200, 'TCC2', '记账', '凭证')");
        event(501, "EVT1", "同步订单");
        event(502, "EVT2", "发送消息");
    }

    @Test
    public void operationIsBlockedOnBillsWithFailedTasksOfItsServices() {
        // Submit is blocked by TCC1, EVT1 and EVT2, and audit only by EVT1; the trailing true
        // marks EVT2 as an ignored task.
        config(BILL, row("1", "TCC1", "submit"), row("2", "EVT1", "submit,audit"), row("2", "EVT2", "submit", true));
        tx(1, BILL, "11", 100, 2, ago(30));
        job(601, 501, "12", "errored", ago(30));
        job(602, 502, "13", "errored", ago(30));
        // Bill 11 fails TCC1 and bill 12 fails EVT1, both of which block submit. Bill 13 fails
        // only EVT2, which is ignored, and bill 14 has no task at all, so only 11 and 12 are
        // blocked.
        assertEquals(asList(11L, 12L), blocked(BILL, "submit", 11L, 12L, 13L, 14L));
        // Audit is blocked only by EVT1, so bill 12 alone is blocked and the TCC1 failure of bill
        // 11 does not count.
        assertEquals(singletonList(12L), blocked(BILL, "audit", 11L, 12L, 13L));
        // No row names save, so no bill is reported.
        assertTrue(blocked(BILL, "save", 11L, 12L).isEmpty());
    }

    @Test
    public void childBillTypeUsesItsParentsConfigUnlessItHasOne() {
        config(BILL, row("1", "TCC1", "submit"));
        DynamicObject parent = formMeta(BILL, null);
        // The child form meta stores the parent's pk as its parentid, which links the child bill
        // type to the parent's config.
        formMeta(CHILD, String.valueOf(parent.getPkValue()));
        tx(1, CHILD, "21", 100, 2, ago(30));
        // The child has no config of its own, so the parent's TCC1 submit rule blocks bill 21.
        assertEquals(singletonList(21L), blocked(CHILD, "submit", 21L));
        config(CHILD, row("1", "TCC2", "submit"));
        // Once the child has its own config that blocks only on TCC2, the parent's rule no longer
        // applies and the TCC1 failure passes.
        assertTrue(blocked(CHILD, "submit", 21L).isEmpty());
    }

    @Test
    public void retryTaskRetriesDueTasksWithBackOff() {
        DynamicObject global = BusinessDataServiceHelper.newDynamicObject("gbs_globalconfig");
        // The retry job reads the global settings from the row stored under the fixed CONFIG_ID.
        global.set("id", BackgroundTaskServiceHelper.CONFIG_ID);
        global.set("lastday", 3);
        // back-off 2^(9 + tries) seconds after the failure: 512 s before the first retry, 1024 s before the second
        global.set("kdtxnum", 9);
        SaveServiceHelper.save(new DynamicObject[]{global});
        // An empty blockop means these rows only feed the retry job. TCC2 is ignored, so its
        // failed transaction x2 is never retried.
        config(BILL, row("1", "TCC1", ""), row("1", "TCC2", "", true), row("2", "EVT1", ""));
        // A failure 11 minutes old (660 s) is past the first wait of 512 s but short of the 1024 s
        // wait that applies after one try.
        tx(1, BILL, "11", 100, 2, ago(11));
        tx(2, BILL, "12", 200, 2, ago(11));
        job(601, 501, "13", "errored", ago(11));
        job(602, 501, "14", "errored", ago(30));
        // Bill 14 errored 30 minutes ago but completed 20 minutes ago, so its latest run succeeded
        // and job 602 is never retried.
        job(603, 501, "14", "completed", ago(20));
        BackgroundTryTask task = new BackgroundTryTask();

        task.execute(RequestContext.get(), new HashMap<>());
        // The first run retries transaction x1 and job 601, and records one try for each
        // task-and-bill pair.
        assertEquals(singletonList("x1"), retriedXids());
        assertEquals(singletonList(601L), EventJobService.retriedJobs());
        assertEquals(1, tryNum("TCC1", "11"));
        assertEquals(1, tryNum("EVT1", "13"));

        // A second run straight away finds the failures still 660 s old, under the 1024 s wait now
        // due, so nothing more is retried and the try count stays at 1.
        task.execute(RequestContext.get(), new HashMap<>());
        assertEquals(singletonList("x1"), retriedXids());
        assertEquals(singletonList(601L), EventJobService.retriedJobs());
        assertEquals(1, tryNum("TCC1", "11"));

        // Moving the failure times back to 20 minutes (1200 s) passes the 1024 s wait, so the
        // third run retries both again and the try counts reach 2.
        sql(SYS, "update t_cbs_dtx_transaction set fcreate_time = ?", ago(20));
        sql(DBRoute.workflow, "update t_evt_hijobrecord set fendtime = ? where fid = 601", ago(20));
        task.execute(RequestContext.get(), new HashMap<>());
        assertEquals(asList("x1", "x1"), retriedXids());
        assertEquals(asList(601L, 601L), EventJobService.retriedJobs());
        assertEquals(2, tryNum("TCC1", "11"));
        assertEquals(2, tryNum("EVT1", "13"));
    }

    @Test
    public void synServiceTypeTaskAppendsMissingServicesOnce() {
        // The config lists only TCC1. A failed scene-100 transaction, a succeeded scene-200
        // transaction and the two seeded events make TCC2, EVT1 and EVT2 known for the bill type.
        config(BILL, row("1", "TCC1", "submit"));
        tx(1, BILL, "11", 100, 2, ago(30));
        tx(2, BILL, "12", 200, 1, ago(30));
        // The existing TCC1 row keeps its missing name, while the appended rows take their name
        // and description from the scene or the event. Existing rows come first, then kdtx
        // services, then events.
        List<String> expected = asList("1 TCC1 null", "1 TCC2 记账 凭证", "2 EVT1 同步订单 同步订单说明", "2 EVT2 发送消息 发送消息说明");
        new BackgroundSynServiceTypeTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(expected, services());
        // A second run leaves the list unchanged, so a service number already present is not
        // appended again.
        new BackgroundSynServiceTypeTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(expected, services());
    }

    @Test
    public void exceptionInfoListsBillsWithFailedTasksNotIgnored() {
        tx(1, BILL, "11", 100, 2, ago(30));
        tx(2, BILL, "12", 200, 2, ago(30));
        // younger than ten minutes: may still be running
        tx(3, BILL, "13", 100, 2, ago(5));
        job(601, 501, "21", "errored", ago(30));
        job(602, 502, "22", "errored", ago(30));
        job(603, 501, "23", "errored", ago(40));
        // Bill 23 errored 40 minutes ago but completed 20 minutes ago, so it is never listed.
        job(604, 501, "23", "completed", ago(20));
        Timestamp begin = ago(60);
        // Bill 13 is left out as too young, and the two failed transactions old enough to count,
        // bills 11 and 12, are listed.
        assertEquals(asList("11", "12"), billIds(KdtxServiceHelper.getKdtxExceptionInfo(BILL, begin, 200, emptySet())));
        // Ignoring TCC2 drops bill 12, whose failure belongs to scene 200.
        assertEquals(singletonList("11"), billIds(KdtxServiceHelper.getKdtxExceptionInfo(BILL, begin, 200, singleton("TCC2"))));
        BgTaskExceptionInfo failed = KdtxServiceHelper.getKdtxExceptionInfo(BILL, begin, 200, singleton("TCC2")).get(0);
        // The exception message is the failed log's text, which log writes as "result " plus the
        // result code.
        assertEquals("result 2", failed.getExceptionMsg());
        assertEquals("result 2", failed.getTaskDetailInfos().get(0).getTaskExecuteResultDesc());
        assertEquals(asList("21", "22"), billIds(BizEventCenterHelper.getBizEventCenterExceptionInfo(BILL, begin, 200, emptySet())));
        // Ignoring EVT1 leaves only bill 22, whose job belongs to event 502.
        assertEquals(singletonList("22"), billIds(BizEventCenterHelper.getBizEventCenterExceptionInfo(BILL, begin, 200, singleton("EVT1"))));
    }

    @Test
    public void taskHistoryOfOneBillGivesLatestResultPerTask() {
        tx(1, BILL, "11", 100, 2, ago(30));
        // Bill 11 now has three logs on x1: a failure 30 minutes ago, a success 20 minutes ago and
        // a failure 40 minutes ago. The newest is the success, and the history holds all three.
        log(2, "x1", 1, ago(20));
        log(3, "x1", 2, ago(40));
        List<BgTaskDetailInfo> kdtx = KdtxServiceHelper.getTaskInfoByBillNumber(BILL, "11", emptySet());
        assertEquals(1, kdtx.size());
        // The task name is the scene name followed by "-Try".
        assertEquals("TCC1 扣减库存-Try " + SUCCESS, kdtx.get(0).getTaskNumber() + " " + kdtx.get(0).getTaskName() + " "
                + kdtx.get(0).getTaskExecuteResult());
        assertEquals(3, kdtx.get(0).getTaskDetailList().size());
        // Ignoring TCC1 leaves no kdtx task for the bill.
        assertTrue(KdtxServiceHelper.getTaskInfoByBillNumber(BILL, "11", singleton("TCC1")).isEmpty());
        // With a limit of 2, listTxLog gives the two newest logs of x1, 20 and 30 minutes old, so
        // the results are 1 and 2 in newest-first order.
        List<TxLogInfo> newest = KdtxServiceHelper.listTxLog(singleton("x1"), 2).get("x1");
        assertEquals(asList(1, 2), newest.stream().map(TxLogInfo::getResult).collect(toList()));

        job(601, 501, "11", "errored", ago(30));
        job(602, 501, "11", "completed", ago(20));
        job(603, 502, "11", "errored", ago(25));
        List<BgTaskDetailInfo> evt = BizEventCenterHelper.getTaskInfoByBillNumber(BILL, "11", emptySet());
        Map<String, String> results = evt.stream().collect(toMap(BgTaskDetailInfo::getTaskNumber,
                i -> i.getTaskExecuteResult() + " " + i.getTaskDetailList().size()));
        // EVT1 errored and then completed, so it reads as success with two runs, while EVT2 has a
        // single errored run.
        assertEquals(SUCCESS + " 2", results.get("EVT1"));
        assertEquals(FAILED + " 1", results.get("EVT2"));
        // Ignoring EVT2 leaves only EVT1.
        assertEquals(1, BizEventCenterHelper.getTaskInfoByBillNumber(BILL, "11", singleton("EVT2")).size());
    }

    @Test
    public void flagsTellWhetherFailuresNobodyIgnoredRemain() {
        tx(1, BILL, "11", 100, 2, ago(30));
        job(601, 501, "21", "errored", ago(30));
        Timestamp begin = ago(60);
        // Asking about both scenes finds bill 11's TCC1 failure.
        assertTrue(KdtxServiceHelper.hasNotIgnoreException(BILL, asList("TCC1", "TCC2"), begin, emptyList()));
        // Passing bill 11 in the ignored-bill list clears its failure.
        assertFalse(KdtxServiceHelper.hasNotIgnoreException(BILL, singletonList("TCC1"), begin, singletonList("11")));
        // Only TCC2 is asked about, and no TCC2 transaction exists.
        assertFalse(KdtxServiceHelper.hasNotIgnoreException(BILL, singletonList("TCC2"), begin, emptyList()));
        // The child type has no transactions, so no failure is found.
        assertFalse(KdtxServiceHelper.hasNotIgnoreException(CHILD, singletonList("TCC1"), begin, emptyList()));
        assertTrue(BizEventCenterHelper.hasBizEventCenterException(BILL, begin, 200, emptySet(), emptyList()));
        // Ignoring EVT1 removes the only failing job, 601.
        assertFalse(BizEventCenterHelper.hasBizEventCenterException(BILL, begin, 200, singleton("EVT1"), emptyList()));
        // Listing bill 21 as ignored clears the same job.
        assertFalse(BizEventCenterHelper.hasBizEventCenterException(BILL, begin, 200, emptySet(), singletonList("21")));
    }

    @Test
    public void retryByHandRerunsTheTasksTransactionsAndLatestErroredJob() {
        tx(1, BILL, "11", 100, 2, ago(30));
        tx(2, BILL, "11", 200, 2, ago(30));
        // retry takes the task number and the business key billType#billId, and resubmits only the
        // scene-100 transaction x1, not x2 of the same bill.
        CompensateResponse response = KdtxServiceHelper.retry("TCC1", BILL + "#11");
        assertEquals(singletonList("x1"), response.getXids());
        Map<String, String> info = new HashMap<>();
        info.put("xid", "x1");
        info.put("seq", "-1");
        info.put("sync", "true");
        assertEquals(singletonList(info), RecordingDtxTxDispatchService.retried());
        // An empty business key matches nothing and gives null rather than an empty response.
        assertNull(KdtxServiceHelper.retry("TCC1", ""));

        job(601, 501, "11", "errored", ago(40));
        job(602, 501, "11", "errored", ago(30));
        job(603, 502, "11", "errored", ago(20));
        BizEventCenterHelper.retry("EVT1", "11");
        BizEventCenterHelper.retry("EVT1", "99");
        // For EVT1 on bill 11 only the newest errored job, 602, is retried; job 603 belongs to
        // EVT2, and bill 99 has no jobs, so retrying it records nothing.
        assertEquals(singletonList(602L), EventJobService.retriedJobs());
    }

    @Test
    public void configGivesOperationServicesIgnoredTasksAndSortedErrorRules() {
        // The blockop "submit,,audit" has an empty item between the commas, and TCC1 carries error
        // rules with priorities 1, 5 and 3.
        DynamicObject config = config(BILL, row("1", "TCC1", "submit,,audit", false, 1, 5, 3), row("2", "EVT1", "submit"),
                row("2", "EVT2", "submit", true));
        Map<String, List<String>> operations = BackgroundTaskServiceHelper.getBackgroundTaskConfig(BILL);
        // Only two operations come back, so the empty item did not become a key.
        assertEquals(2, operations.size());
        assertEquals(new HashSet<>(asList("TCC1", "EVT1", "EVT2")), new HashSet<>(operations.get("submit")));
        assertEquals(singletonList("TCC1"), operations.get("audit"));
        assertEquals(singleton("EVT2"), BackgroundTaskServiceHelper.getIgnoreTaskNumbers(BILL));
        // getTaskNumbers leaves out the ignored EVT2 and keeps row order.
        assertEquals(asList("TCC1", "EVT1"), BackgroundTaskServiceHelper.getTaskNumbers(BILL));
        List<Map<String, Object>> rules = BackgroundTaskServiceHelper.getBackgroundTaskConfigLogByBillType(BILL).get("TCC1");
        // Rules come back in descending priority, 5, 3, 1, and each keeps its own match rule.
        assertEquals(asList(5, 3, 1), rules.stream().map(r -> r.get("priority")).collect(toList()));
        assertEquals("rule5", rules.get(0).get("matchrule"));
        assertEquals(singletonList(BILL), BackgroundTaskServiceHelper.getBillTypeByBackgroundTaskConfig());

        config.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{config});
        // A disabled config counts as none: the operation map is null and the ignored set is
        // empty.
        assertNull(BackgroundTaskServiceHelper.getBackgroundTaskConfig(BILL));
        assertTrue(BackgroundTaskServiceHelper.getIgnoreTaskNumbers(BILL).isEmpty());
    }

    /** Runs an operation as the host does: the facade adds the validator, which checks the bills. */
    private static List<Long> blocked(String billType, String operation, long... billIds) {
        Map<String, Object> ctx = new HashMap<>();
        List<AbstractValidator> validators = new ArrayList<>();
        ctx.put("validators", validators);
        // The facade adds its validator to the "validators" list of the context map, which is
        // where this helper takes it from.
        new BackgroundTaskFacade().addDefaultValidator(ctx);
        ExtendedDataEntity[] bills = new ExtendedDataEntity[billIds.length];
        for (int i = 0; i < billIds.length; i++) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(billType);
            bill.set("id", billIds[i]);
            bills[i] = new ExtendedDataEntity(bill, i, 0);
        }
        AbstractValidator validator = validators.get(0);
        validator.setDataEntities(bills);
        validator.setOperateKey(operation);
        // initialize runs before validate, in the same order as the host, with the data entities
        // and operation key already set.
        validator.initialize();
        validator.validate();
        // Each message carries a bill pk, and sorting makes the result independent of the order in
        // which bills were checked.
        return validator.getMessages().stream().map(m -> (Long) m.getPkValue()).sorted().collect(toList());
    }

    private static Timestamp ago(int minutes) {
        // Times are relative to now, so the age thresholds (the ten-minute window and the back-off
        // waits) hold whenever the test runs.
        return Timestamp.valueOf(LocalDateTime.now().minusMinutes(minutes));
    }

    private static void sql(DBRoute route, String sql, Object... params) {
        DB.update(route, sql, params);
    }

    /** Transaction x{fid} of a scene for billType#billId with one log (result 1 succeeded, else failed). */
    private static void tx(long fid, String billType, String billId, long scene, int result, Timestamp time) {
        sql(SYS, "insert into t_cbs_dtx_transaction values (?, ?, ?, ?, ?)", fid, "x" + fid, scene, result == 1 ? 3 : 7, time);
        // The business key is written as billType#billId, the same form that
        // KdtxServiceHelper.retry takes.
        sql(SYS, "insert into t_cbs_dtx_business values (?, ?)", "x" + fid, billType + "#" + billId);
        log(fid, "x" + fid, result, time);
    }

    private static void log(long fid, String xid, int result, Timestamp time) {
        // The log text is "result " plus the result code, which the exception and history
        // assertions read back.
        sql(SYS, "insert into t_cbs_dtx_logs values (?, ?, null, 0, ?, ?, ?, ?)", fid, xid, result, "result " + result, time, time);
    }

    private static void event(long id, String number, String name) {
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject("evt_event");
        event.set("id", id);
        event.set("number", number);
        event.set("name", name);
        event.set("entity", BILL);
        event.set("description", name + "说明");
        SaveServiceHelper.save(new DynamicObject[]{event});
    }

    /** A job record of an event on a bill, in the event center's entity and its table. */
    private static void job(long id, long event, String billId, String state, Timestamp end) {
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("evt_hijob");
        job.set("id", id);
        job.set("processinstanceid", event);
        job.set("businesskey", billId);
        job.set("state", state);
        // createdate and endtime get the same time, so the job's age equals its end time.
        job.set("createdate", end);
        job.set("endtime", end);
        SaveServiceHelper.save(new DynamicObject[]{job});
        // The same job also goes into t_evt_hijobrecord on the workflow route; the retry test
        // later changes the end time only in that table.
        sql(DBRoute.workflow, "insert into t_evt_hijobrecord values (?, ?, ?, ?, ?, ?, ?)", id, BILL, billId, event, state, end, end);
    }

    private static DynamicObject formMeta(String number, String parentId) {
        DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        meta.set("number", number);
        meta.set("parentid", parentId);
        // The saved object is returned so that callers can read its pk.
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{meta})[0];
    }

    /** A service row: {servicetype, servicenumber, blockop, ignoretask, error rule priorities...}. */
    private static Object[] row(String type, String number, String blockOp, Object... more) {
        // There are always at least four slots, so ignoretask defaults to false. With extra
        // values, more[0] overwrites that default and the rest become error-rule priorities, so
        // row("1", "TCC1", "submit,,audit", false, 1, 5, 3) gives seven slots with priorities 1, 5
        // and 3.
        Object[] row = new Object[3 + Math.max(1, more.length)];
        row[0] = type;
        row[1] = number;
        row[2] = blockOp;
        row[3] = false;
        System.arraycopy(more, 0, row, 3, more.length);
        return row;
    }

    /** An enabled config of a bill type (its number is the bill type). */
    private static DynamicObject config(String billType, Object[]... rows) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("gbs_bgtaskconfig");
        config.set("number", billType);
        config.set("billtype", billType);
        config.set("enable", true);
        for (Object[] row : rows) {
            DynamicObject entry = config.getDynamicObjectCollection("tasktypeentity").addNew();
            entry.set("servicetype", row[0]);
            entry.set("servicenumber", row[1]);
            entry.set("blockop", row[2]);
            entry.set("ignoretask", row[3]);
            for (int i = 4; i < row.length; i++) {
                DynamicObject rule = entry.getDynamicObjectCollection("errorconfigentity").addNew();
                rule.set("priority", row[i]);
                // Each priority also gets a match rule named "rule" plus that priority, so
                // priority 5 gives rule5.
                rule.set("matchrule", "rule" + row[i]);
            }
        }
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{config})[0];
    }

    private static List<String> services() {
        // The config is found by number, which config() sets to the bill type.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("gbs_bgtaskconfig", new QFilter[]{new QFilter("number", "=", BILL)});
        return config.getDynamicObjectCollection("tasktypeentity").stream().map(r -> r.getString("servicetype") + " "
                + r.getString("servicenumber") + " " + (r.getString("servicename") == null ? "null"
                : r.getString("servicename") + " " + r.getString("servicedesc"))).collect(toList());
    }

    private static List<String> billIds(List<BgTaskExceptionInfo> infos) {
        // Sorting makes the comparison independent of the order in which the helpers return bills.
        return infos.stream().map(BgTaskExceptionInfo::getBillId).sorted().collect(toList());
    }

    private static List<String> retriedXids() {
        return RecordingDtxTxDispatchService.retried().stream().map(r -> r.get("xid")).collect(toList());
    }

    private static int tryNum(String taskNumber, String billId) {
        return QueryServiceHelper.queryOne("gbs_bgtryinfo", "trynum", new QFilter[]{new QFilter("tasknumber", "=", taskNumber),
                new QFilter("billid", "=", billId), new QFilter("billtype", "=", BILL)}).getInt("trynum");
    }
}
