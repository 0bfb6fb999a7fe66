// Stand-in for the host platform (kd.bos metadata): reads form metadata from the stored bos_formmeta records.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {

    private static final String FORM_META = "bos_formmeta";

    private MetadataDao() {
    }

    /** The id of the form with this number, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject meta = QueryServiceHelper.queryOne(FORM_META, "id", new QFilter[]{new QFilter("number", "=", number)});
        return meta == null ? null : meta.getString("id");
    }

    /** The runtime metadata of the form with this id, or null. */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject meta = id == null ? null
                : QueryServiceHelper.queryOne(FORM_META, "modeltype", new QFilter[]{new QFilter("id", "=", id)});
        return meta == null ? null : new FormMetadata(meta.getString("modeltype"));
    }
}
