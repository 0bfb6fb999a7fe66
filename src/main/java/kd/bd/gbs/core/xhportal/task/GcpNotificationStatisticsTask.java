/*
 * Gathers usage figures for operation-type notifications and reports them as feature-operation
 * data when the scheduler runs execute. execute picks recent notifications by end time.
 * populateStatisticsFromDb then folds their per-user rows into five "id|count;" strings held in a
 * NotificationStatistics. The shared notification service supplies the filtered user count, and
 * all six payloads go to one collector in a fixed order. An empty message query ends the run with
 * nothing reported.
 */
package kd.bd.gbs.core.xhportal.task;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.gbs.core.xhportal.business.upgradeNotification.UpgradeNotificationService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.government.featureopration.FeatureOperationData;
import kd.bos.government.featureopration.FeatureOperationDataCollector;
import kd.bos.government.featureopration.KafkaCollectorImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * gcp消息统计任务
 */
public class GcpNotificationStatisticsTask extends AbstractTask {

    private static UpgradeNotificationService upgradeNotificationService = UpgradeNotificationService.getInstance();
    private static final Log logger = LogFactory.getLog(GcpNotificationStatisticsTask.class);

    /**
     * Holds the five payload strings, each starting empty, so empty payloads are still reported
     * when no per-user rows exist.
     */
    static class NotificationStatistics {
        String cntStr = "";
        String viewedCntStr = "";
        String closedCntStr = "";
        String confirmedCntStr = "";
        String detailsviewedCntStr = "";
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // msgtype标识为operation的即为运营消息
        //1.取最近两天内结束的operation类型消息
        Calendar cal = Calendar.getInstance();
        // Moves the cutoff back two calendar days and keeps the time of day: run at 10:00 on the
        // 3rd, the filter keeps messages whose msgend is after 10:00 on the 1st, including ones
        // ending later.
        cal.add(Calendar.DAY_OF_MONTH, -2);
        Date date = cal.getTime();
        QFilter qFilter = new QFilter("msgtype", "=", "operation").and("msgend", ">", date);
        // Only ids are read, ordered by msgend, and the last argument caps the result at two rows,
        // so at most two notifications are counted per run.
        DynamicObjectCollection messages = QueryServiceHelper.query("xh_gbs_upnotification", "id", qFilter.toArray(), "msgend", 2);
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }
        List<Long> msgIds = messages.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(msgIds)) {
            return;
        }
        //3.统计查询出每条消息被查看的标志
        NotificationStatistics stats = populateStatisticsFromDb(msgIds);
        //2.取过滤后的用户数
        List<Long> allUserIds = upgradeNotificationService.getAllUserIds();
        // The first record reports the size of this filtered set, not of all users, after the
        // literal "1|".
        Set<Long> filteredUserIds = upgradeNotificationService.getFilteredUserIds(allUserIds);
        long count = filteredUserIds.size();
        //4.埋点数据
        FeatureOperationDataCollector reporter = new KafkaCollectorImpl();
        // FB-20260518-0037	门户首页_已登录用户	构造<用户组id｜数量>格式的数据
        // FB-20260518-0044	首页_消息中心_消息总数	构造<消息id｜数量>格式的数据
        // FB-20260518-0043	首页_消息中心_被查看数量	构造<消息id｜数量>格式的数据
        // FB-20260518-0042	首页_消息中心_被关闭数量	构造<消息id｜数量>格式的数据
        // FB-20260518-0039	首页_消息中心_确认数量	构造<消息id｜数量>格式的数据
        // FB-20260518-0038	首页_消息中心_被查看详情数量	构造<消息id｜数量>格式的数据
        reporter.record(new FeatureOperationData("FB-20260518-0037", String.join("|", "1", String.valueOf(count))));
        // All five strings come from one map, so message ids appear in the same order in every
        // payload.
        reporter.record(new FeatureOperationData("FB-20260518-0044", stats.cntStr));
        reporter.record(new FeatureOperationData("FB-20260518-0043", stats.viewedCntStr));
        reporter.record(new FeatureOperationData("FB-20260518-0042", stats.closedCntStr));
        reporter.record(new FeatureOperationData("FB-20260518-0039", stats.confirmedCntStr));
        reporter.record(new FeatureOperationData("FB-20260518-0038", stats.detailsviewedCntStr));
    }

    /**
     * Returns empty strings when there are no ids or no matching rows. Otherwise each message id
     * with at least one per-user row gets one entry in every string, and ids without rows are left
     * out.
     */
    private NotificationStatistics populateStatisticsFromDb(List<Long> msgIds) {
        NotificationStatistics stats = new NotificationStatistics();
        if (CollectionUtils.isEmpty(msgIds)) {
            return stats;
        }
        QFilter qFilter = new QFilter("notification", "in", msgIds);
        // 查出所有用户的查看情况，无需按条件筛选，在内存中聚合
        DynamicObjectCollection records = QueryServiceHelper.query("xh_notific_user",
                "notification,viewed,closed,confirmed,detailsviewed",
                qFilter.toArray());
        if (CollectionUtils.isEmpty(records)) {
            return stats;
        }
        // 内存聚合：按 notification 分组，统计总数与 4 个 boolean 字段的 true 数量
        Map<Long, long[]> aggMap = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            Long msgId = record.getLong("notification");
            // Index 0 counts all rows for the message, and indexes 1 to 4 count true values of
            // viewed, closed, confirmed and detailsviewed. The LinkedHashMap keeps ids in
            // first-seen order.
            long[] counts = aggMap.computeIfAbsent(msgId, k -> new long[5]);
            counts[0]++;
            if (record.getBoolean("viewed")) counts[1]++;
            if (record.getBoolean("closed")) counts[2]++;
            if (record.getBoolean("confirmed")) counts[3]++;
            if (record.getBoolean("detailsviewed")) counts[4]++;
        }
        StringBuilder cntStr = new StringBuilder();
        StringBuilder viewedCntStr = new StringBuilder();
        StringBuilder closedCntStr = new StringBuilder();
        StringBuilder confirmedCntStr = new StringBuilder();
        StringBuilder detailsviewedCntStr = new StringBuilder();
        for (Map.Entry<Long, long[]> entry : aggMap.entrySet()) {
            Long msgId = entry.getKey();
            long[] counts = entry.getValue();
            // Every entry, the last included, ends with ";". For message 7 with two rows, both
            // viewed, one closed, none confirmed or details-viewed, the strings gain "7|2;",
            // "7|2;", "7|1;", "7|0;" and "7|0;".
            cntStr.append(msgId).append("|").append(counts[0]).append(";");
            viewedCntStr.append(msgId).append("|").append(counts[1]).append(";");
            closedCntStr.append(msgId).append("|").append(counts[2]).append(";");
            confirmedCntStr.append(msgId).append("|").append(counts[3]).append(";");
            detailsviewedCntStr.append(msgId).append("|").append(counts[4]).append(";");
        }
        stats.cntStr = cntStr.toString();
        stats.viewedCntStr = viewedCntStr.toString();
        stats.closedCntStr = closedCntStr.toString();
        stats.confirmedCntStr = confirmedCntStr.toString();
        stats.detailsviewedCntStr = detailsviewedCntStr.toString();
        return stats;
    }
}
