/*
 * Reports every configured field left empty on each bill, and holds the helpers that the format
 * validator reuses: the entry name, the adding of field names to the property set, the
 * display-name fallback and the empty test. Each bill is checked against every row of the rule's
 * field entry, so a bill with two empty fields gets two messages.
 */
package kd.bd.gbs.core.bizrule.validate.validator;

import java.util.Collection;
import java.util.Set;

import kd.bd.gbs.core.bizrule.constants.BizRuleLibConstants;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 批量字段必录校验
 * <p>
 * 校验字段取自校验规则的分录：fieldname 为字段标识，fieldshow 为字段显示名称。单据上任一校验字段为空时，
 * 每个为空的字段提示一条信息。
 */
public class BatchFieldMustInputValidate extends AbstractBizRuleBaseValidator {

    /**
     * 校验规则的字段分录
     */
    static final String FIELD_ENTRY = "entryentity";

    @Override
    public Set<String> preparePropertys() {
        return addFieldNames(super.preparePropertys(), bizRuleLibrary);
    }

    /**
     * 把校验规则字段分录中的字段标识加入属性集合
     *
     * @param set            属性集合
     * @param bizRuleLibrary 校验规则
     * @return 属性集合
     */
    static Set<String> addFieldNames(Set<String> set, DynamicObject bizRuleLibrary) {
        // Adds to the set passed in and returns that same set. Because it is a set, a field listed
        // twice is asked for only once.
        for (DynamicObject fieldRow : bizRuleLibrary.getDynamicObjectCollection(FIELD_ENTRY)) {
            set.add(fieldRow.getString(BizRuleLibConstants.FIELD_NAME));
        }
        return set;
    }

    @Override
    public void validate() {
        String validateMsg = bizRuleLibrary.getString(BizRuleLibConstants.VALIDATE_MSG);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject fieldRow : bizRuleLibrary.getDynamicObjectCollection(FIELD_ENTRY)) {
                String fieldName = fieldRow.getString(BizRuleLibConstants.FIELD_NAME);
                if (isEmptyValue(dataEntity.getDataEntity().get(fieldName))) {
                    // When the rule has its own message, that message is used for every empty
                    // field in place of the per-field "cannot be empty" text.
                    addErrorMessage(dataEntity, StringUtils.isNotEmpty(validateMsg) ? validateMsg
                            : String.format(ResManager.loadKDString("“%s”不能为空。", "BatchFieldMustInputValidate_0",
                                    "bd-gbs-core", new Object[0]), getFieldShow(fieldRow)));
                }
            }
        }
    }

    /**
     * 校验字段的显示名称，未配置时为字段标识
     *
     * @param fieldRow 校验规则的字段分录行
     * @return 显示名称
     */
    static String getFieldShow(DynamicObject fieldRow) {
        String fieldShow = fieldRow.getString(BizRuleLibConstants.FIELD_SHOW);
        // A row with fieldname "amount" and no fieldshow names the field as "amount" in the
        // message.
        return StringUtils.isEmpty(fieldShow) ? fieldRow.getString(BizRuleLibConstants.FIELD_NAME) : fieldShow;
    }

    /**
     * 字段值是否为空：null、空白文本、空的多语言文本或没有行的分录
     *
     * @param value 字段值
     * @return 为空返回true
     */
    static boolean isEmptyValue(Object value) {
        // Multilingual text is judged by its current-locale value.
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        // A collection such as an entry counts as empty only when it has no rows; the contents of
        // its rows are not checked.
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // Whitespace-only text counts as empty. A number 0 or false does not, because its text is
        // not blank.
        return value == null || value.toString().trim().isEmpty();
    }
}
