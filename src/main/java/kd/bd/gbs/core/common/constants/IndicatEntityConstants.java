/*
 * Holds entity and field keys for the indicator mapping and range entities, plus the field names
 * used for code, period and scheme.
 */
package kd.bd.gbs.core.common.constants;

public class IndicatEntityConstants {
    public static final String ENTITY_INDICATORMAPPING = "gbs_indicatormapping";//指标-数据源字段映射表
    public static final String ENTITY_INDICATORRANGE = "gbs_indicatorrange";//指标-备案范围表
    public static final String FIELD_INDICATORNUM = "indicatornum";//指标代码字段
    public static final String FIELD_PERIOD = "period";//年月字段
    public static final String FIELD_INDICATORSCHE = "indicatorsche";//所属方案字段

}
