/*
 * Runs GcpNotificationStatisticsTask against in-memory users, notification-center settings,
 * notifications and per-user records, then reads what the stub KafkaCollectorImpl recorded, keyed
 * by feature code. setUp clears both the store and the collector, so reports from earlier tests
 * don't count. Notification end dates are set relative to the current time, so whether a
 * notification counts as recent depends only on its age in hours.
 */
package kd.bd.gbs.core.xhportal.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.government.featureopration.FeatureOperationData;
import kd.bos.government.featureopration.KafkaCollectorImpl;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GcpNotificationStatisticsTaskTest {

    private static final long HOUR = 3600_000L;

    @Before
    public void setUp() {
        DataStore.clear();
        KafkaCollectorImpl.clear();
        RequestContext.set(new RequestContext());
    }

    /**
     * nameValues alternates property names and values; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void save(String entity, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private static void notification(long id, String msgType, long endedHoursAgo) {
        save("xh_gbs_upnotification", "id", id, "msgtype", msgType,
                "msgend", new Date(System.currentTimeMillis() - endedHoursAgo * HOUR));
    }

    private static void userRecord(long msgId, long userId, boolean viewed, boolean closed, boolean confirmed,
                                   boolean detailsViewed) {
        save("xh_notific_user", "notification", msgId, "user", userId, "viewed", viewed, "closed", closed,
                "confirmed", confirmed, "detailsviewed", detailsViewed);
    }

    /**
     * A later record with the same feature code overwrites an earlier one, which is why the test
     * also checks the raw count of six.
     */
    private static Map<String, String> reported() {
        Map<String, String> reported = new LinkedHashMap<>();
        for (FeatureOperationData data : KafkaCollectorImpl.getRecorded()) {
            reported.put(data.getFeatureCode(), data.getData());
        }
        return reported;
    }

    @Test
    public void reportsUserCountAndRecentOperationNotifications() {
        // enabled users 1..3, user 3 turned messages off, user 4 disabled
        for (long id = 1; id <= 4; id++) {
            save("bos_user", "id", id, "number", "u" + id, "enable", id != 4);
        }
        save("xh_base_notifi_center", "user", 2L, "receivemessage", true);
        save("xh_base_notifi_center", "user", 3L, "receivemessage", false);
        // Only 201 and 202 should be reported. 203 is not an operation notification and 204 ended
        // 72 hours ago, while 201, which ended 24 hours ago, still counts.
        notification(201L, "operation", 24);
        notification(202L, "operation", 1);
        notification(203L, "patch", 1);
        notification(204L, "operation", 72);
        // The flags are chosen so that each column gives a distinct count. 201 has three records,
        // two of them viewed, and one each closed, confirmed and details-viewed; 202 has one
        // record, viewed only. So 201|3;202|1 matches the records, 201|2;202|1 the views, and the
        // three codes with 201|1;202|0 the other flags, with 202 listed as 0 rather than left out.
        userRecord(201L, 1L, true, false, true, false);
        userRecord(201L, 2L, true, true, false, false);
        userRecord(201L, 3L, false, false, false, true);
        userRecord(202L, 1L, true, false, false, false);
        userRecord(203L, 1L, true, true, true, true);
        userRecord(204L, 1L, true, true, true, true);

        new GcpNotificationStatisticsTask().execute(RequestContext.get(), new LinkedHashMap<>());

        Map<String, String> reported = reported();
        assertEquals(6, KafkaCollectorImpl.getRecorded().size());
        assertEquals("1|2", reported.get("FB-20260518-0037"));
        assertEquals("201|3;202|1;", reported.get("FB-20260518-0044"));
        assertEquals("201|2;202|1;", reported.get("FB-20260518-0043"));
        assertEquals("201|1;202|0;", reported.get("FB-20260518-0042"));
        assertEquals("201|1;202|0;", reported.get("FB-20260518-0039"));
        assertEquals("201|1;202|0;", reported.get("FB-20260518-0038"));
    }

    @Test
    public void nothingReportedWithoutRecentOperationNotification() {
        save("bos_user", "id", 1L, "number", "u1", "enable", true);
        notification(204L, "operation", 72);
        notification(203L, "patch", 1);
        userRecord(204L, 1L, true, true, true, true);

        new GcpNotificationStatisticsTask().execute(RequestContext.get(), new LinkedHashMap<>());

        // Without a recent operation notification, not even the user count is reported.
        assertTrue(KafkaCollectorImpl.getRecorded().isEmpty());
    }
}
