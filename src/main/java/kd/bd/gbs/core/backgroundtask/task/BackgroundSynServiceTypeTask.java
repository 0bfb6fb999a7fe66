/*
 * Scheduled task that adds to each configured bill type's gbs_bgtaskconfig entry list the service
 * tasks not yet registered there. For every bill type it loads the config and splits the existing
 * rows by servicetype into TCC numbers ("1") and business event numbers ("2"). It then fetches the
 * current task lists from KdtxServiceHelper and BizEventCenterHelper, drops the ones already
 * present, and appends the rest as new rows. Only configs that gained rows are collected, and all
 * of them are saved in one call at the end.
 */
package kd.bd.gbs.core.backgroundtask.task;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.gbs.core.backgroundtask.business.BackgroundTaskServiceHelper;
import kd.bd.gbs.core.backgroundtask.business.BizEventCenterHelper;
import kd.bd.gbs.core.backgroundtask.business.KdtxServiceHelper;
import kd.bd.gbs.core.backgroundtask.entity.TaskEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 后台任务-数据补全
 */
public class BackgroundSynServiceTypeTask extends AbstractTask {


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        List<String> billTypeByBackgroundTaskConfig = BackgroundTaskServiceHelper.getBillTypeByBackgroundTaskConfig();
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (String billType : billTypeByBackgroundTaskConfig) {
            // The config is found by its number equal to the bill type; a bill type with no config
            // is skipped.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(
                    "gbs_bgtaskconfig",
                    new QFilter[]{
                            new QFilter("number", "=", billType)
                    }
            );
            if(dyn == null){
                continue;
            }
            DynamicObjectCollection taskTypeEntity = dyn.getDynamicObjectCollection("tasktypeentity");
            // A config with an empty entry list is skipped, so only configs that already hold at
            // least one row are extended.
            if(taskTypeEntity.isEmpty()){
                continue;
            }
            // 1 TCC
            List<String> kdtxNumberList = taskTypeEntity.stream().filter(d -> d.getString("servicetype").equals("1")).map(d -> d.getString("servicenumber")).collect(Collectors.toList());
            // 2 业务事件
            List<String> bizEvtNumberList = taskTypeEntity.stream().filter(d -> d.getString("servicetype").equals("2")).map(d -> d.getString("servicenumber")).collect(Collectors.toList());
            // removeIf changes the list the helper returned. Filtering compares task numbers only
            // against rows of the same service type.
            List<TaskEntity> taskEntityList = BizEventCenterHelper.getTaskEntityList(billType);
            if (bizEvtNumberList.isEmpty() == false) {
                if (taskEntityList.isEmpty() == false) {
                    taskEntityList.removeIf(t -> bizEvtNumberList.contains(t.getTaskNumber()));
                }
            }

            List<TaskEntity> kdtxTaskEntityList = KdtxServiceHelper.getTaskEntityList(billType);

            if (kdtxNumberList.isEmpty() == false) {
                if (kdtxTaskEntityList.isEmpty() == false) {
                    kdtxTaskEntityList.removeIf(t -> kdtxNumberList.contains(t.getTaskNumber()));
                }
            }

            // Nothing new for this bill type, so its config is not added to the save collection.
            if(taskEntityList.size() + kdtxTaskEntityList.size() == 0 ){
                continue;
            }

            // TCC rows are appended before event rows. Each new row copies the task's number, name
            // and description, with servicetype marking its source.
            if(!kdtxTaskEntityList.isEmpty()) {
                for (TaskEntity taskEntity : kdtxTaskEntityList) {
                    DynamicObject object = taskTypeEntity.addNew();
                    object.set("servicetype", "1");
                    object.set("servicenumber", taskEntity.getTaskNumber());
                    object.set("servicename", taskEntity.getTaskName());
                    object.set("servicedesc", taskEntity.getTaskDesc());
                }
            }
            if (!taskEntityList.isEmpty()) {
                for (TaskEntity taskEntity : taskEntityList) {
                    DynamicObject object = taskTypeEntity.addNew();
                    object.set("servicetype", "2");
                    object.set("servicenumber", taskEntity.getTaskNumber());
                    object.set("servicename", taskEntity.getTaskName());
                    object.set("servicedesc", taskEntity.getTaskDesc());
                }
            }
            dynamicObjectCollection.add(dyn);

        }
        // One save for all changed configs; when none changed, the array passed is empty.
        SaveServiceHelper.save(dynamicObjectCollection.toArray(new DynamicObject[0]));
    }
}
