/*
 * Shared string constants: form type ids, common field names, app ids, permission item ids,
 * operation keys and keys for parameters passed between forms. The private constructor keeps the
 * class from being instantiated, so only its static fields are used.
 */
package kd.bd.gbs.core.imsc.consts;

/**
 *  通用常量
 */
public class CommonConsts {
    /**
     *  动态表单
     */
    public static final String FORM_TYPE_FORM = "bos_dynamicform";

    /**
     *  基础列表
     */
    public static final String FORM_TYPE_STANDLIST = "bos_list";

    /**
     *  树形模版列表
     */
    public static final String FORM_TYPE_TEMPLATETREELIST = "bos_templatetreelist";

    /**
     *  树形列表
     */
    public static final String FORM_TYPE_TREELIST = "bos_treelist";

    /**
     * 固定字段
     */
    public static final String ID = "id";
    /**
     * BILL_ENABLE and ENABLE_OPKEY share the value "enable", so a comparison by value alone cannot
     * tell the field from the operation.
     */
    public static final String NAME = "name";
    public static final String BILL_NO = "billno";
    public static final String NUMBER = "number";
    public static final String BILL_STATUS = "billstatus";
    public static final String BASE_STATUS = "status";
    public static final String BILL_ENABLE = "enable";
    public static final String BILL_GROUP = "group";
    public static final String BILL_PARENT = "parent";
    public static final String BILL_LONGNUMBER = "longnumber";


    public static final String APP_RICC = "ricc";

    /**
     * 插件应用id
     */
    public static final String BD_GBS_PLUGIN = "bd-gbs-plugin";
    /**
     * Same text as the resource project argument that GcpDigestManager passes to
     * ResManager.loadKDString and MultiLangEnumBridge.
     */
    public static final String BD_GBS_CORE = "bd-gbs-core";

    /**
     * 权限id
     */
    public static final String QUERY_PERM = "47150e89000000ac";
    /**
     * Permission item ids are opaque strings matched exactly; keep each value as written, since
     * none is derived from another.
     */
    public static final String ADD_PERM = "47156aff000000ac";
    public static final String EDIT_PERM = "4715a0df000000ac";
    public static final String DELETE_PERM = "4715e1f1000000ac";
    public static final String DISABLE_PERM = "47160c2b000000ac";
    public static final String ENABLE_PERM = "4730fc5d000000ac";
    public static final String COPY_PERM = "4730fc9f000020ae";
    public static final String SAVE_PERM = "0=KX5+QVF5+R";


    /**
     * 操作标识
     */
    public static final String NEW_OPKEY = "new";
    /**
     * NEW_OPKEY and ADDNEW_OPKEY hold different values, so a check for one does not match the
     * other.
     */
    public static final String SAVE_OPKEY = "save";
    public static final String DELETE_OPKEY = "delete";
    public static final String MODIFY_OPKEY = "modify";
    public static final String COPY_OPKEY = "copy";
    public static final String ADDNEW_OPKEY = "addnew";
    public static final String REFRESH_OPKEY = "refresh";
    public static final String DISABLE_OPKEY = "disable";
    public static final String ENABLE_OPKEY = "enable";
    public static final String EXPORT_OPKEY = "exportlist";
    public static final String IMPORT_OPKEY = "importdata";
    /**
     * 常用参数
     */
    public static final String DATAPACKET_OPEN_FROM = "dataPacketOpenFrom";
    /**
     * Candidate value for the DATAPACKET_OPEN_FROM key.
     */
    public static final String DATAPACKET_OPEN_FROM_GUIDE = "openFromGuide";

    public static final String SELECTED_DATA = "selectedData";

    public static final String RICC_FORM_ID = "riccFormId";
    public static final String GUIDE_ID = "guideId";
    public static final String CUST_PARAM_PAGE = "custParamPage";

    /**
     * Three keys, one each for the id, the name and the number of a selected item.
     */
    public static final String RICC_SELECTEDID = "riccSelectedId";
    public static final String RICC_SELECTEDNAME = "riccSelectedName";
    public static final String RICC_SELECTEDNUMBER = "riccSelectedNumber";

    public static final String ADDPACKET_CLOSE = "addPacketClose";
    public static final String ADDTRANSFER_CLOSE = "addTransferClose";

    public static final String RICC_APPID = "1KBEY0C69Q92";

    /**
     * 数据包类型
     */
    public static final String PACKET_TYPE = "packettype";
    /**
     * 导入模板id
     */
    public static final String IMPORT_TEMPLATEID = "importtemplateid";

    private CommonConsts(){

    }
}
