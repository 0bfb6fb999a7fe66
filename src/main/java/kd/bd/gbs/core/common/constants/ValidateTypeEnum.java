/*
 * Four kinds of indicator check, each bound to a one-digit string code from "0" to "3" that
 * getCode returns.
 */
package kd.bd.gbs.core.common.constants;

/**
 * 指标校验方式,包含必录校验、格式校验、业务校验和函数校验
 *
 */
public enum ValidateTypeEnum {

    MUST_INPUT_VALIDATE("0"),
    FORMAT_VALIDATE("1"),
    BUSINESS_VALIDATE("2"),
    FUNCTION_VALIDATE("3");

    private String code;

    ValidateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
