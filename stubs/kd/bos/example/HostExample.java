// Stand-in for the host platform: the example run. It does the host's part and no more: sets the request
// context, stores a bill type's background-task config, the global config and one failed distributed
// transaction, runs the two background-task schedules as the scheduler would, posts one homepage
// notification through the web API, and prints what came back and what was stored.
package kd.bos.example;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;

import kd.bd.gbs.core.backgroundtask.task.BackgroundSynServiceTypeTask;
import kd.bd.gbs.core.backgroundtask.task.BackgroundTryTask;
import kd.bd.gbs.core.xhportal.entity.NotificationDto;
import kd.bd.gbs.core.xhportal.webapi.HomepageNotificationController;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.service.RecordingDtxTxDispatchService;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HostExample {

    private static final String BILL_TYPE = "demo_purchasebill";

    public static void main(String[] args) {
        RequestContext context = new RequestContext();
        context.setCurrUserId(1L);
        context.setTenantId("demo-tenant");
        context.setAccountId("demo-account");
        RequestContext.set(context);

        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("gbs_bgtaskconfig");
        config.set("number", BILL_TYPE);
        config.set("billtype", BILL_TYPE);
        config.set("enable", true);
        DynamicObject service = config.getDynamicObjectCollection("tasktypeentity").addNew();
        service.set("servicetype", "1");
        service.set("servicenumber", "TCC_STOCK");
        service.set("servicename", "Deduct stock");
        service.set("blockop", "submit,audit");
        DynamicObject global = BusinessDataServiceHelper.newDynamicObject("gbs_globalconfig");
        global.set("id", 1010L);
        global.set("lastday", 3);
        global.set("kdtxnum", 3);
        SaveServiceHelper.save(new DynamicObject[]{config, global});

        // One bill whose stock deduction failed 11 minutes ago, and an invoice task of the same bill
        // that the config does not list yet.
        Timestamp failedAt = new Timestamp(System.currentTimeMillis() - 11 * 60 * 1000L);
        DBRoute sys = DBRoute.of("sys");
        DB.execute(sys, "INSERT INTO t_cbs_dtx_tx_scenes (fid, fcode, fname, fremark) VALUES (?, ?, ?, ?), (?, ?, ?, ?)",
                new Object[]{100L, "TCC_STOCK", "Deduct stock", "stock", 101L, "TCC_INVOICE", "Issue invoice", "invoice"});
        DB.execute(sys, "INSERT INTO t_cbs_dtx_transaction (fid, fxid, fscenes_tx_id, fstatus, fcreate_time) VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
                new Object[]{1L, "xid-1", 100L, 7, failedAt, 2L, "xid-2", 101L, 1, failedAt});
        DB.execute(sys, "INSERT INTO t_cbs_dtx_business (fxid, fbusiness_id) VALUES (?, ?), (?, ?)",
                new Object[]{"xid-1", BILL_TYPE + "#5001", "xid-2", BILL_TYPE + "#5001"});
        DB.execute(sys, "INSERT INTO t_cbs_dtx_logs (fid, fxid, fbranch_id, faction_type, fresult, fremark, fcreate_time, fupdate_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{1L, "xid-1", null, 0, 2, "stock is locked", failedAt, failedAt});

        new BackgroundTryTask().execute(context, new HashMap<>());
        System.out.println("Transactions sent for a rerun: " + RecordingDtxTxDispatchService.retried());
        System.out.println("Retry counts: " + QueryServiceHelper.query("gbs_bgtryinfo", "billtype, billid, tasknumber, trynum", null));

        new BackgroundSynServiceTypeTask().execute(context, new HashMap<>());
        System.out.println("Services of " + BILL_TYPE + " after the sync: " + QueryServiceHelper.query("gbs_bgtaskconfig",
                "tasktypeentity.servicetype, tasktypeentity.servicenumber, tasktypeentity.servicename", null));

        NotificationDto notification = new NotificationDto();
        notification.setId(1001L);
        notification.setMsgType("operation");
        notification.setMsgPosition("center");
        notification.setMsgRole("ALL");
        notification.setMsgStart(System.currentTimeMillis());
        notification.setMsgEnd(System.currentTimeMillis() + 86_400_000L);
        NotificationDto.MsgTemp template = new NotificationDto.MsgTemp();
        template.setLang("zh_CN");
        template.setTitle("Upgrade tonight");
        template.setContent("The system is upgraded at 22:00.");
        notification.setMsgTemps(Collections.singletonList(template));
        CustomApiResult<String> reply = new HomepageNotificationController().addNotification(notification);
        System.out.println("Notification reply: status=" + reply.getStatus() + ", message=" + reply.getMessage());
        System.out.println("Stored notification: " + QueryServiceHelper.query("xh_gbs_upnotification", "id, msgtype, title, content, msgend", null));
    }
}
