package kd.bd.gbs.core.bizrule.validate.validator;

import java.util.Set;

import kd.bd.gbs.core.bizrule.constants.BizRuleLibConstants;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidatePriority;

/**
 * 基础数据校验规则抽象类
 */
public abstract class AbstractBizRuleBaseValidator extends AbstractValidator {
    /**
     * 业务数据校验上下文
     */
    protected BizValidateContext bizValidateContext;

    /**
     * 基础数据校验规则
     */
    protected DynamicObject bizRuleLibrary;

    /**
     *  业务规则指定的级别
     */
    protected ErrorLevel bizRuleLevel;

    /**
     * 校验序号（规则在本次校验中的次序）
     */
    protected int seq;

    /**
     * 给业务数据校验上下文赋值
     *
     * @param bizValidateContext
     */
    public void setBizValidateContext(BizValidateContext bizValidateContext) {
        this.bizValidateContext = bizValidateContext;
    }

    /**
     * 返回业务数据校验上下文
     *
     * @return 业务数据校验上下文BizValidateContext
     */
    public BizValidateContext getBizValidateContext() {
        return bizValidateContext;
    }

    /**
     * 获取要校验的数据包含的属性[属性即字段]
     * @return Set<String>  要校验的属性集合
     */
    @Override
    public Set<String> preparePropertys() {
        // This only delegates. FunctionValidator overrides it to add the expression variables.
        return super.preparePropertys();
    }

    /**
     * 初始化基础数据，优先级和级别
     */
    @Override
    public void initialize() {
        // 从基础数据校验规则中获取级别，如果存在则使用。
        String levelStr = bizRuleLibrary.getString(BizRuleLibConstants.LEVEL);
        // An empty level leaves bizRuleLevel null, so getBizLevel falls back to the caller's
        // level. A non-numeric value throws NumberFormatException. bizRuleLibrary must be set
        // before this runs.
        if (!StringUtils.isEmpty(levelStr)) {
            this.bizRuleLevel = ErrorLevel.valueOf(Integer.parseInt(levelStr));
        }
        this.setValidatePriority(ValidatePriority.Last);
    }

    /**
     * 返回校验规则数据
     *
     * @return bizRuleLibrary DynamicObject 校验规则数据
     */
    public DynamicObject getBizRuleLibrary() {
        return bizRuleLibrary;
    }

    /**
     * 给校验规则数据赋值
     *
     * @param bizRuleLibrary 校验规则数据
     */
    public void setBizRuleLibrary(DynamicObject bizRuleLibrary) {
        this.bizRuleLibrary = bizRuleLibrary;
    }

    /**
     * 给校验序号赋值
     *
     * @param seq 校验序号
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * 根据 ErrorLevel 判断增加什么样的错误信息 ErrorLevel 的级别可以在具体规则类中指定，因为基础数据校验规则可能不属于
     * Error和warning
     *
     * @param dataEntity ExtendedDataEntity 表单中的数据
     * @param content    String 提示内容[业务内容可存在特殊的提示内容]
     *                   注：业务提示信息，需要按照业务实际要求给出，若无特殊要求，尽量复用基础给出的提示信息
     */
    protected void addFatalErrorMessage ( ExtendedDataEntity dataEntity, String content) {
        // The level passed here is used only when the rule record has no level of its own.
        super.addMessage(dataEntity, content, getBizLevel(ErrorLevel.FatalError));
    }

    /**
     * @Description 根据 ErrorLevel 判断增加什么样的错误信息 ErrorLevel 的级别可以在具体规则类中指定，因为基础数据校验规则可能不属于 Error和warning
     * @Return void
     * @param dataEntity ExtendedDataEntity 表单中的数据
     * @param content    String 提示内容[业务内容可存在特殊的提示内容]
     *                   注：业务提示信息，需要按照业务实际要求给出，若无特殊要求，尽量复用基础给出的提示信息
     */
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        // The Error level applies only if the rule record gives no level.
        super.addMessage(dataEntity, content, getBizLevel(ErrorLevel.Error));
    }

    /**
     * @Description 增加错误信息[直接使用传入的错误级别]
     * @return void
     * @param dataEntity ExtendedDataEntity 表单中的数据
     * @param content    提示内容
     * @param errorLevel 错误级别
     *                   注：业务提示信息，需要按照业务实际要求给出，若无特殊要求，尽量复用基础给出的提示信息
     */
    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel) {
        // Unlike the other overloads, this one passes errorLevel through unchanged. A level on the
        // rule record does not override it.
        super.addMessage(dataEntity, content, errorLevel);
    }


    /**
     * @Description 根据 ErrorLevel 判断增加什么样的错误信息 ErrorLevel 的级别可以在具体规则类中指定，因为基础数据校验规则可能不属于Error和warning
    * @return void
     * @param dataEntity ExtendedDataEntity 表单中的数据
     * @param content    String 提示内容[业务内容可存在特殊的提示内容]
     *                   注：业务提示信息，需要按照业务实际要求给出，若无特殊要求，尽量复用基础给出的提示信息
     */
    protected void addWarningMessage(ExtendedDataEntity dataEntity, String content) {
        // The Warning level applies only if the rule record gives no level.
        super.addMessage(dataEntity, content, getBizLevel(ErrorLevel.Warning));
    }

    /**
     * @Description  根据 ErrorLevel 判断增加什么样的错误信息 ErrorLevel 的级别可以在具体规则类中指定，因为基础数据校验规则可能不属于Error和warning
     * @return void
     * @param dataEntity ExtendedDataEntity 表单中的数据
     * @param title      标题
     * @param content    String 提示内容[业务内容可存在特殊的提示内容]
     * @param errorLevel
     *                   注：业务提示信息，需要按照业务实际要求给出，若无特殊要求，尽量复用基础给出的提示信息
     */
    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel) {
        // The rule record's level, if present, replaces the errorLevel argument.
        super.addMessage(dataEntity, title, content, getBizLevel(errorLevel));
    }

    /**
     * @Description 增加提示信息
    * @return
     * @param dataEntity 表单上的数据
     * @param content 提示内容
     * @param errorLevel 错误级别
     * @param seqFormat
    */
    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel errorLevel, String seqFormat) {
        super.addMessage(dataEntity, content, getBizLevel(errorLevel), seqFormat);
    }

    /**
     * @Description 增加提示信息
     * @return
     * @param dataEntity
     * @param title
     * @param content
     * @param errorLevel
     * @param seqFormat
     */
    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String title, String content, ErrorLevel errorLevel, String seqFormat) {
        super.addMessage(dataEntity, title, content, getBizLevel(errorLevel), seqFormat);
    }

    @Override
    protected void addMessage(ExtendedDataEntity dataEntity, String content) {
        // Null makes the level come from the rule record, or else from the validator's own level.
        super.addMessage(dataEntity, content, getBizLevel(null));
    }

    /**
     * 表达校验结果的级别
     * 1、首先根据基础数据校验规则中指定的级别显示,
     * 2、根据业务系统指定级别
     * 3、根据基础数据校验规则类型决定级别。大部分场景下，1和2传递参数相同[建议业务遵循2指定级别，若需要自定义则走1]
     * @return ErrorLevel 错误级别：
     */
    private ErrorLevel getBizLevel(ErrorLevel bizDefinedErrorLevel) {
        // The rule record's level has first priority, then the caller's level, then
        // getErrorLevl(). So a configured level overrides every level a subclass asks for through
        // these helpers.
        if (this.bizRuleLevel != null) {
            return bizRuleLevel;
        } else if (bizDefinedErrorLevel != null) {
            return bizDefinedErrorLevel;
        } else {
            return getErrorLevl();
        }
    }
}
