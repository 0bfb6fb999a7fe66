/*
 * Checks each bill's field values against the per-field regular expressions in the rule's field
 * entry. It reuses the entry name, the empty test and the display-name fallback of
 * BatchFieldMustInputValidate. preparePropertys adds every configured field name to the base
 * property set. validate then skips rows that have no expression and values that are empty, and
 * reports one message per field that fails a full match.
 */
package kd.bd.gbs.core.bizrule.validate.validator;

import java.math.BigDecimal;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bd.gbs.core.bizrule.constants.BizRuleLibConstants;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 批量字段格式校验
 * <p>
 * 校验字段取自校验规则的分录：fieldname 为字段标识，fieldshow 为字段显示名称，expression 为字段值须匹配的正则表达式。
 * 字段有值且不匹配时，每个字段提示一条信息；空值不在此校验（由必录校验负责）。
 */
public class BatchFieldFormatValidate extends AbstractBizRuleBaseValidator {

    @Override
    public Set<String> preparePropertys() {
        return BatchFieldMustInputValidate.addFieldNames(super.preparePropertys(), bizRuleLibrary);
    }

    @Override
    public void validate() {
        String validateMsg = bizRuleLibrary.getString(BizRuleLibConstants.VALIDATE_MSG);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject fieldRow : bizRuleLibrary.getDynamicObjectCollection(
                    BatchFieldMustInputValidate.FIELD_ENTRY)) {
                String regex = fieldRow.getString(BizRuleLibConstants.EXPRESSION);
                Object value = dataEntity.getDataEntity().get(fieldRow.getString(BizRuleLibConstants.FIELD_NAME));
                if (StringUtils.isEmpty(regex) || BatchFieldMustInputValidate.isEmptyValue(value)) {
                    continue;
                }
                // Pattern.matches needs the whole text to match, so a digits-only expression
                // rejects "12a". An invalid expression throws PatternSyntaxException out of
                // validate.
                if (!Pattern.matches(regex, toText(value))) {
                    // A configured rule message replaces the per-field text, so several failing
                    // fields then repeat the same message.
                    addErrorMessage(dataEntity, StringUtils.isNotEmpty(validateMsg) ? validateMsg
                            : String.format(ResManager.loadKDString("“%s”格式不正确。", "BatchFieldFormatValidate_0",
                                    "bd-gbs-core", new Object[0]),
                                    BatchFieldMustInputValidate.getFieldShow(fieldRow)));
                }
            }
        }
    }

    /**
     * 字段值的文本
     *
     * @param value 字段值
     * @return 文本
     */
    private static String toText(Object value) {
        // Multilingual text is matched on its current-locale value.
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        // Decimals are matched in plain notation, so a value of 1E+3 is tested as "1000".
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
