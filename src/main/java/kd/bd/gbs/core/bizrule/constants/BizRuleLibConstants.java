package kd.bd.gbs.core.bizrule.constants;

import kd.bd.gbs.core.common.constants.BizCommonConstants;

/**
 * 基础业务数据校验规则常量类
 */
public interface BizRuleLibConstants extends BizCommonConstants {
    /**
     * 业务对象
     */
    String ENTITY = "entity";
    /**
     * 业务表（基础业务数据校验规则表）
     */
    String ENTITY_NUMBER = "gbs_bizrulelibrary";
    /**
     * 级别
     */
    String LEVEL = "level";
    /**
     * 校验类型
     */
    String VALIDATE_TYPE = "validatetype";
    /**
     * 业务服务类
     */
    String SERVICE_CLASS = "serviceclass";
    /**
     *  校验字段
     */
    String FIELD = "field";
    /**
     * 表达式值
     */
    String EXPVALUE = "expvalue";
    /**
     * 字段来源显示视图
     */
    String FUNCTIONVIEW = "functionview";
    /**
     *  表达式配置
     */
    String EXPRESSION = "expression";
    /**
     * 数据类型
     */
    String CHECK_TYPE = "checktype";
    /**
     * 校验失败提示信息
     */
    String VALIDATE_MSG = "validatemsg";
    /**
     * 非空
     */
    String CHECK_NULL = "checknull";
    /**
     * 校验字段
     */
    String FIELD_NAME = "fieldname";
    /**
     * 校验字段显示名称
     */
    String FIELD_SHOW = "fieldshow";

    /**
     * 基础移动插件
     */
    String BD_GBS_FORMPLUGIN = "gbs-formplugin";

    /**
     * 规则类型
     */
    interface ValidateType {
        /**
         * 非空校验
         */
        String MUST_INPUT = "0";
        /**
         * 格式校验
         */
        String FORMAT = "1";
        /**
         * 业务校验
         */
        String BUSINESS = "2";
        /**
         * 函数校验
         */
        String FUNCTION = "3";
    }

    /**
     * 基础数据业务校验规则校验失败所阻断的级别
     */
    interface Level {
        /**
         * 表示级别错误, 会阻止业务进行后续操作
         */
        String RED_ERROR = "0";
        /**
         * 表示警告，提示警告信息但是不会阻断业务操作
         */
        String WARNING = "1";
        /**
         * 表示普通界面错误，阻断业务操作的错误
         */
        String YELLOW_WARNING = "2";
        /**
         * 用于特殊业务提示信息
         */
        String BULE_WARNING = "3";
    }
    /**
     * 必填校验
     */
    String LEVEL_MUST_INPUT = "level0";
    /**
     * 格式校验
     */
    String LEVEL_FORMAT = "level1";
    /**
     * 函数校验
     */
    String LEVEL_FUNCTION = "level2";
}
