/*
 * Reads background-task configuration records for a bill type and reshapes them for callers.
 * loadBgTaskConfigWithInherit is the common source: it returns the enabled config for the bill
 * type, or else the enabled config of its parent form. The other lookups derive from that record's
 * task entries: blocking operations per service, task numbers to ignore or keep, and ordered
 * error-display rules. Load failures come back as null rather than exceptions.
 */
package kd.bd.gbs.core.backgroundtask.business;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 服务帮助类
 */
public class BackgroundTaskServiceHelper {
    /**
     * 后台任务全局配置ID
     */
    public static long CONFIG_ID = 1010L;

    /**
     * Entity holding the single global record that getGlobalBackgroundTaskConfig loads.
     */
    public static String ENTITY_GLOBAL_CONFIG = "gbs_globalconfig";

    /**
     * Entity for per-bill-type configs, queried by billtype and enable, each carrying a
     * tasktypeentity entry collection.
     */
    public static String ENTITY_BG_TASK_CONFIG = "gbs_bgtaskconfig";


    /**
     * 获取后台任务配置，返回map结构，key: 阻断操作，value: 服务编码列表
     */
    public static Map<String, List<String>> getBackgroundTaskConfig(String billType) {
        // Null when neither the bill type nor its parent has an enabled config; a config with no
        // usable entries yields an empty map instead.
        DynamicObject dyn = loadBgTaskConfigWithInherit(billType);
        if (dyn == null) {
            return null;
        }
        DynamicObjectCollection entryEntity = dyn.getDynamicObjectCollection("tasktypeentity");
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            String blockOp = entry.getString("blockop");
            // Entries with an empty blockop are skipped, and empty pieces are dropped, so
            // "save,,submit" gives [save, submit].
            if (StringUtils.isNotEmpty(blockOp)) {
                String[] split = blockOp.split(",");
                List<String> blockOps = Arrays.stream(split).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                // A repeated service number overwrites the operations of the earlier entry.
                map.put(entry.getString("servicenumber"), blockOps);
            }
        }

        // Inverted so the validator can look up by operation key: S1→[save, submit] and
        // S2→[submit] become save→[S1], with submit holding both S1 and S2.
        return convertMapping(map);
    }

    /**
     * True when an enabled config is found for the bill type or its direct parent.
     */
    public static Boolean getTaskConfigByBillType(String billType) {
        DynamicObject taskConfig = loadBgTaskConfigWithInherit(billType);
        return taskConfig != null;
    }

    /**
     * 获取单据的任务配置
     * 如果单据的配置为空，则使用父单据的配置
     */
    public static DynamicObject loadBgTaskConfigWithInherit(String billType) {
        try {
            // The bill's own enabled config wins; only when it is absent is the parent form tried,
            // and only one level up.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(ENTITY_BG_TASK_CONFIG, new QFilter[]{
                    new QFilter("billtype", "=", billType),
                    new QFilter("enable", "=", "1")
            });
            if (dyn != null) {
                return dyn;
            }
            // The fallback goes through form metadata: the bill's parentid, then that parent's
            // number used as the bill type.
            DynamicObject formMeta = QueryServiceHelper.queryOne("bos_formmeta", "parentid", new QFilter[]{
                    new QFilter("number", "=", billType)
            });
            if (formMeta == null) {
                return null;
            }
            String parentId = formMeta.getString("parentid");
            if (StringUtils.isEmpty(parentId)) {
                return null;
            }
            DynamicObject parentFormMeta = QueryServiceHelper.queryOne("bos_formmeta", "number", new QFilter[]{
                    new QFilter("id", "=", parentId)
            });
            if (parentFormMeta == null) {
                return null;
            }
            String parentBillType = parentFormMeta.getString("number");
            if (StringUtils.isEmpty(parentBillType)) {
                return null;
            }
            return BusinessDataServiceHelper.loadSingle(ENTITY_BG_TASK_CONFIG, new QFilter[]{
                    new QFilter("billtype", "=", parentBillType),
                    new QFilter("enable", "=", "1")
            });
        } catch (Exception e) {
            // Any lookup error is treated the same as having no configuration.
            return null;
        }
    }

    /**
     * 将 Map<服务编码, 阻断操作列表> 转换成 Map<阻断操作, 服务编码列表>
     */
    public static Map<String, List<String>> convertMapping(Map<String, List<String>> originalMap) {
        Map<String, List<String>> resultMap = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : originalMap.entrySet()) {
            String serviceNumber = entry.getKey();
            List<String> numbers = entry.getValue();
            // A service listed under several operations appears in each of those operations'
            // lists.
            for (String number : numbers) {
                if (!resultMap.containsKey(number)) {
                    resultMap.put(number, new ArrayList<>());
                }
                resultMap.get(number).add(serviceNumber);
            }
        }
        return resultMap;
    }

    /**
     * 根据后台任务配置获取单据类型
     */
    public static List<String> getBillTypeByBackgroundTaskConfig() {
        // Bill types of every enabled config, without removing duplicates or following parent
        // inheritance.
        DynamicObjectCollection dyns = QueryServiceHelper.query(ENTITY_BG_TASK_CONFIG, "billtype", new QFilter[]{
                new QFilter("enable", "=", "1")
        });
        return (List) dyns.stream().map(d -> d.getString("billtype")).collect(Collectors.toList());
    }

    /**
     * 获取全局后台任务配置
     */
    public static DynamicObject getGlobalBackgroundTaskConfig() {
        try {
            // Loads the record with the fixed CONFIG_ID; errors yield null.
            return BusinessDataServiceHelper.loadSingle(CONFIG_ID, ENTITY_GLOBAL_CONFIG);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Service numbers of entries not flagged ignoretask, in entry order, or an empty list when no
     * config exists. Unlike getIgnoreTaskNumbers, this does not filter out empty numbers.
     */
    public static List<String> getTaskNumbers(String billType) {
        List<String> list = new ArrayList<>();
        DynamicObject dyn = loadBgTaskConfigWithInherit(billType);
        if (dyn == null) {
            return list;
        }
        DynamicObjectCollection entryEntity = dyn.getDynamicObjectCollection("tasktypeentity");
        for (DynamicObject entry : entryEntity) {
            String serviceNumber = entry.getString("servicenumber");
            boolean ignoreTask = entry.getBoolean("ignoretask");
            if (!ignoreTask) {
                list.add(serviceNumber);
            }
        }
        return list;
    }

    public static Set<String> getIgnoreTaskNumbers(String billType) {
        return getIgnoreTaskNumbers(loadBgTaskConfigWithInherit(billType));
    }

    /**
     * 获取需要忽略的任务编码
     */
    public static Set<String> getIgnoreTaskNumbers(DynamicObject dyn) {
        if (dyn == null) {
            // No config means no task is ignored, so the exception-task queries filter nothing
            // out.
            return Collections.emptySet();
        }
        DynamicObjectCollection entryEntity = dyn.getDynamicObjectCollection("tasktypeentity");
        Set<String> ignoreNumbers = new HashSet<>();
        for (DynamicObject entry : entryEntity) {
            if (entry.getBoolean("ignoretask")) {
                String serviceNumber = entry.getString("servicenumber");
                if (StringUtils.isNotEmpty(serviceNumber)) {
                    ignoreNumbers.add(serviceNumber);
                }
            }
        }
        return ignoreNumbers;
    }


    public static Map<String, List<Map<String, Object>>> getBackgroundTaskConfigLogByBillType(String billType) {
        // Null when no config is found for the bill type or its parent.
        return getBackgroundTaskConfigLogByBillType(loadBgTaskConfigWithInherit(billType));
    }


    /**
     * 获取单据下某个后台任务下的异常配置
     *
     * @return Map结构
     */
    public static Map<String, List<Map<String, Object>>> getBackgroundTaskConfigLogByBillType(DynamicObject dyn) {
        if (dyn == null) {
            return null;
        }
        DynamicObjectCollection entryEntity = dyn.getDynamicObjectCollection("tasktypeentity");
        Map<String, List<Map<String, Object>>> map = Maps.newHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            String serviceNumber = entry.getString("servicenumber");
            // Each entry's error-config rows become maps with matchrule, diaplayrule and priority.
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("errorconfigentity");
            List<Map<String, Object>> configItems = new ArrayList<>();
            for (DynamicObject object : subEntryEntity) {
                Integer priority = object.getInt("priority");
                String matchrule = object.getString("matchrule");
                String diaplayrule = object.getString("diaplayrule");
                HashMap<String, Object> configItem = new HashMap<>();
                configItem.put("matchrule", matchrule);
                configItem.put("diaplayrule", diaplayrule);
                configItem.put("priority", priority);
                configItems.add(configItem);
            }
            // Services without any rows are left out of the result. Rows are ordered by descending
            // priority, so priorities 1, 5, 3 become 5, 3, 1.
            if (!configItems.isEmpty()) {
                configItems.sort((map1, map2) -> {
                    Integer p1 = (Integer) map1.get("priority");
                    Integer p2 = (Integer) map2.get("priority");
                    // 降序排序：将大值优先
                    return p2.compareTo(p1);
                });
                // A repeated service number replaces the earlier service's list.
                map.put(serviceNumber, configItems);
            }
        }
        return map;
    }

}
