// Stand-in for the host platform: loads whole business objects from the in-memory data store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        EntityMetadataCache.getDataEntityType(entityName);
        return DataStore.findById(entityName, pk);
    }

    /**
     * Returns the whole object, as load does, and not only the selected properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        check(entityName, selectProperties);
        return DataStore.findById(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "id", filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Goes straight to the data store with no cache, unlike the platform's cached read.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** Whole objects (not only the selected properties, which must exist) that meet the filters. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        check(entityName, selectProperties);
        List<DynamicObject> found = DataStore.find(entityName, filters);
        return found.toArray(new DynamicObject[0]);
    }

    private static void check(String entityName, String selectProperties) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        for (String field : selectProperties == null ? new String[0] : selectProperties.split(",")) {
            if (!field.trim().isEmpty()) {
                DataStore.checkPath(type, field.trim());
            }
        }
    }
}
