/*
 * Turns on indicator mappings whose indicator number is in the given set. It loads the matching
 * mappings with their enable flag, sets the flag on those not yet enabled, and saves only those in
 * one batch. Codes that have no mapping are passed over without notice.
 */
package kd.bd.gbs.core.indicat.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bd.gbs.core.common.constants.BizCommonConstants;
import kd.bd.gbs.core.common.constants.IndicatEntityConstants;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 指标查询辅助类
 */
public class IndicatQureyHelper {
    private static final Log logger = LogFactory.getLog(IndicatQureyHelper.class);

    private IndicatQureyHelper() {
    }

    /**
     * 启用指标映射中编码属于codes的指标。Mappings that are already enabled are left as they are.
     *
     * @param codes 指标编码集合
     * @return true if at least one mapping was enabled by this call
     */
    public static boolean enableSchedule(Set<String> codes) {
        if (codes == null || codes.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter(IndicatEntityConstants.FIELD_INDICATORNUM, "in", codes);
        DynamicObject[] mappings = BusinessDataServiceHelper.load(IndicatEntityConstants.ENTITY_INDICATORMAPPING,
                "id," + IndicatEntityConstants.FIELD_INDICATORNUM + "," + BizCommonConstants.ENABLE, filter.toArray());
        List<DynamicObject> toSave = new ArrayList<>();
        for (DynamicObject mapping : mappings) {
            // Calling equals on the ENABLED constant means a null flag counts as not enabled and
            // gets set.
            if (!BizCommonConstants.ENABLED.equals(mapping.getString(BizCommonConstants.ENABLE))) {
                mapping.set(BizCommonConstants.ENABLE, BizCommonConstants.ENABLED);
                toSave.add(mapping);
            }
        }
        // This branch covers both cases, no mapping matching any code and all matches already
        // enabled; the log line does not tell them apart.
        if (toSave.isEmpty()) {
            logger.info("没有需要启用的指标: " + codes);
            return false;
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        return true;
    }
}
