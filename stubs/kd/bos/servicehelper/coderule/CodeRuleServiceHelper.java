// Stand-in for the host platform (kd.bos coding rules): no coding rule is configured here, so no number is given.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    /** The number the entity's coding rule gives the object; empty, as no rule is configured. */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return "";
    }
}
