/*
 * String keys for GCP settings: the entity that holds key parameters, with its key and value
 * fields, and the digest configuration table. The nested class holds the field names read from
 * that table.
 */
package kd.bd.gbs.core.imsc.common.iprm.constant;

public class GcpApiConstant {
    /**
     * Gcp Key参数设置基础资料ID
     */
    public static final String IPRM_PARAMETER = "gbs_parameter";

    /**
     * 参数-参数Key
     */
    public static final String PARAM_KEY = "paramkey";

    /**
     * 参数值
     */
    public static final String PARAM_VALUE = "paramvalue";

    /**
     * gcp digest配置表
     */
    public static final String GCP_DIGEST_CONFIG = "gcp_digest_config";

    public static final class GCP_DIGEST_PARAM{

        public static final String GCP_URL = "url";

        public static final String GCP_APPID = "appid";

        public static final String GCP_PUBLIC_KEY = "publickey";

        public static final String GCP_USERPHONE = "userphone";

    }
}
