/*
 * JSON key names for an indicator push payload: batch and paging fields, the array of indicator
 * entries, and per-entry keys that match the property names of IndicatBizArgs, including the
 * nested organisation keys.
 */
package kd.bd.gbs.core.common.constants;

public class IndicatPushConstants {

    public static final String PRODUCTSN = "productSn";//产品编号
    public static final String ACCOUNT_INFO = "accountInfo";
    public static final String BATCHNUM = "batchNum";//批次号
    public static final String PAGESIZE = "pageSize";//单页大小
    public static final String PAGEINDEX = "pageIndex";//当前页
    public static final String INDICATDATESET = "indicatDataSet";//指标数据数组
    public static final String INDICATCODE = "indicatCode";//指标代码
    public static final String PERIOD = "period";//年月
    public static final String ORG = "org";//组织结构
    public static final String ORGNUMBER = "orgNumber";//组织编码
    public static final String ORGNAME = "orgName";//组织名称
    public static final String ISROOT = "isRoot";//是否根节点
    public static final String VALUE = "value";//指标值

}
