/*
 * Serializable carrier for one indicator reading: an indicator code, a year-month period string,
 * the owning organisation and the value, which is held as text rather than a number.
 */
package kd.bd.gbs.core.common.args;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 问数指标传参实体
 *
 */
@SdkInternal
public class IndicatBizArgs implements Serializable {

    /**
     * Fixed serial version so serialized instances keep matching this class while its fields stay
     * the same.
     */
    private static final long serialVersionUID = 3342874123124859023L;

    /**
     * 指标编码
     */
    private String indicatCode;

    /**
     * 年月
     */
    private String period;

    /**
     * 指标所属单位
     */
    private IndicatBizOrgArgs org;

    /**
     * 指标值
     */
    private String value;

    /**
     * Leaves all four fields null until the setters fill them.
     */
    @SdkInternal
    public IndicatBizArgs() {}

    /**
     * Stores each argument as given, with no checks; the org object itself is kept, so later
     * changes to it show through this instance.
     */
    @SdkInternal
    public IndicatBizArgs(String indicatCode, String period, IndicatBizOrgArgs org, String value) {
        this.indicatCode = indicatCode;
        this.period = period;
        this.org = org;
        this.value = value;
    }

    public String getIndicatCode() {
        return indicatCode;
    }

    public void setIndicatCode(String indicatCode) {
        this.indicatCode = indicatCode;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public IndicatBizOrgArgs getOrg() {
        return org;
    }

    public void setOrg(IndicatBizOrgArgs org) {
        this.org = org;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
