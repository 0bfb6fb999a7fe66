/*
 * Creates the validator that runs one rule record. The rule's validation type code is looked up in
 * a fixed map of built-in validators. A type not in the map falls back to the class name stored in
 * the rule's service class field. The class is created by name and then given the context, the
 * rule record and its sequence number, which the validator reads later; for example, initialize
 * reads the level from the rule.
 */
package kd.bd.gbs.core.bizrule.validate.validator;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import kd.bd.gbs.core.bizrule.constants.BizRuleLibConstants;
import kd.bd.gbs.core.common.constants.ValidateTypeEnum;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 业务校验构造工厂
 */
public class BizValidateFactory {
    /**
     * Immutable and keyed by type code; a code absent here is resolved through the rule's service
     * class field instead.
     */
    private final static Map<String, String> serviceMap = ImmutableMap.<String, String>builder()
            .put(ValidateTypeEnum.FORMAT_VALIDATE.getCode(), BatchFieldFormatValidate.class.getName())
            .put(ValidateTypeEnum.MUST_INPUT_VALIDATE.getCode(), BatchFieldMustInputValidate.class.getName())
            .put(ValidateTypeEnum.FUNCTION_VALIDATE.getCode(), FunctionValidator.class.getName())
            .build();

    /**
     * 根据 业务校验上下文、校验类型、服务类名等数据，获取具体的校验类。
     *
     * @param bizValidateContext 校验上下文
     * @param bizRuleLibrary     基础数据业务校验规则
     * @param validateindex      校验序号
     * @return 基础数据规则校验类
     */
    public static AbstractBizRuleBaseValidator getBizValidate(BizValidateContext bizValidateContext, DynamicObject bizRuleLibrary, int validateindex) {
        // 校验类型
        String validateType = Optional.ofNullable(bizRuleLibrary)
                .map(it -> it.getString(BizRuleLibConstants.VALIDATE_TYPE))
                .orElse("");

        String serviceClass = serviceMap.get(validateType);
        if (StringUtils.isEmpty(serviceClass)) {
            // 用户自定义校验逻辑类
            serviceClass = bizRuleLibrary.getString(BizRuleLibConstants.SERVICE_CLASS);
        }
        // The setters run before the validator is returned, so bizRuleLibrary is already set when
        // initialize reads it.
        AbstractBizRuleBaseValidator bizValidator = getBizValidate(serviceClass);
        bizValidator.setBizValidateContext(bizValidateContext);
        bizValidator.setBizRuleLibrary(bizRuleLibrary);
        bizValidator.setSeq(validateindex);
        return bizValidator;
    }

    /**
     * 根据serviceClass名称反射获取校验服务类
     *
     * @param serviceClass 基础数据规则校验服务类
     * @return AbstractBizRuleBaseValidator 基础数据规则校验服务类
     */
    private static AbstractBizRuleBaseValidator getBizValidate(String serviceClass) {
        // An empty name means neither the map nor the rule supplied a class, so a localized
        // business exception is raised.
        if (StringUtils.isEmpty(serviceClass)) {
            throw new KDBizException(ResManager.loadKDString("不能匹配到业务校验规则",
                    "BizValidateFactory_0", "bd-gbs-core",
                    new Object[0]));
        }
        return TypesContainer.createInstance(serviceClass);
    }

}
