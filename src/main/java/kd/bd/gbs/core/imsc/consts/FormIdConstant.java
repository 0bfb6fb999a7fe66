/*
 * Form ids kept as constants so that callers compare or open forms by one shared string. The class
 * holds only static fields, and its private constructor prevents instantiation.
 */
package kd.bd.gbs.core.imsc.consts;

/**
 * 表单标识
 */
public class FormIdConstant {

    /**
     * 新版单据转换规则
     */
    public static final String FORM_NEW_BOTP = "botp_newconvertpath";
    /**
     * Forms for the conversion-path list, the conversion rule and the write-back rule; the
     * write-back rule also has its own edit form id.
     */
    public static final String BOTP_CRLIST = "botp_crlist";
    public static final String BOTP_CONVERTRULE = "botp_convertrule";
    public static final String BOTP_WRITEBACKRULE = "botp_writebackrule";
    public static final String BOTP_WRITEBACKRULE_EDIT = "botp_writebackruleedit";

    /**
     *  操作许可分配
     */
    public static final String PERM_OPERATIONRULE = "perm_operationruleassign";
    /**
     * Edit form paired with PERM_OPERATIONRULE.
     */
    public static final String PERM_OPERATIONRULE_EDIT = "perm_operationrule_edit";

    /**
     * 凭证模板
     */
    public static final String AI_VCHTEMPLATE_CONFIGS = "ai_vchtemplate_configs";


    /**
     * 工作流配置
     */
    public static final String WF_PORCESS_SCHEME = "wf_processconfig_scheme";
    /**
     * The WF_PORCESS_ constants keep their spelling; renaming them breaks every caller that refers
     * to them by name.
     */
    public static final String WF_PORCESS_DEFINITION = "wf_processdefinition";
    /**
     * Process management form, grouped here with the workflow ids.
     */
    public static final String BPM_PROCESSMANAGE = "bpm_processmanage";


    /**
     * 智能会计导入表 导入参数
     */
    public static final String RICC_VCHIMPORTPARAM = "ricc_vchimportparam";

    /**
     * 主数据同步 配置修改确认页
     */
    public static final String RICC_BDSYNC_CONFIRM = "ricc_bdsync_confirm";

    /**
     * 主数据同步 同步进度查看
     */
    public static final String RICC_BDSYNC_PROGRESS = "ricc_bdsync_progress";

    /**
     * 日志追加 顶轨调度包
     */
    public static final String RICC_ADDTANSFER = "ricc_addtansfer";

    /**
     * 日志追加 普通数据包
     */
    public static final String RICC_FASTADDPACKET = "ricc_fastaddpacket";

    /**
     * 初始化配置
     */
    public static final String INITCONFIG_FORM = "ricc_initconfig";

    /**
     * 数据复制
     */
    public static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";


    /**
     *  编码规则
     */
    public static final String BOS_CODERULE = "bos_coderule";

    private FormIdConstant() {
    }
}
