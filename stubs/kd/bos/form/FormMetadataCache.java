// Stand-in for the host platform (kd.bos forms): form configs, answered from the stored bos_formmeta records.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormMetadataCache {

    private FormMetadataCache() {
    }

    /**
     * The config of the form with this number; a form without an entity answers "empty". Apps are kept by
     * number here, so the form's bizappid is its app's number.
     */
    public static FormConfig getFormConfig(String formId) {
        DynamicObject meta = QueryServiceHelper.queryOne("bos_formmeta", "entityid, bizappid",
                new QFilter[]{new QFilter("number", "=", formId)});
        if (meta == null) {
            throw new KDBizException("Form metadata not found: " + formId);
        }
        String entityId = meta.getString("entityid");
        String appNumber = meta.getString("bizappid");
        return new FormConfig(StringUtils.isBlank(entityId) ? "empty" : entityId,
                StringUtils.isBlank(appNumber) ? null : appNumber);
    }
}
