package kd.bd.gbs.core.bizrule.validate.validator;

/**
 * 业务数据校验上下文
 * <p>
 * 由调用方创建，经 {@link BizValidateFactory} 交给每个基础数据校验规则类，校验类可通过
 * {@link AbstractBizRuleBaseValidator#getBizValidateContext()} 取回。
 */
public class BizValidateContext {
}
