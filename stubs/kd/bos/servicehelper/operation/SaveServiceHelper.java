// Stand-in for the host platform: saves business objects into the in-memory data store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    /** Saves the objects (new ones and new entry rows get ids, set on the given objects too) and returns the saved copies. */
    public static Object[] save(DynamicObject[] dataEntities) {
        return DataStore.save(dataEntities);
    }
}
