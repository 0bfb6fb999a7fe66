// Stand-in for the host platform (kd.bos ORM): turns data set rows into plain objects of a type built from the columns.
package kd.bos.orm.impl;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ORMUtil {

    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> rows, RowMeta rowMeta,
            String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        int cols = rowMeta.getFieldCount();
        for (int i = 0; i < cols; i++) {
            type.addProperty(new DynamicProperty(rowMeta.getFieldName(i), rowMeta.getFieldType(i), null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        while (rows.hasNext()) {
            Row row = rows.next();
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < cols; i++) {
                obj.set(rowMeta.getFieldName(i), row.get(i));
            }
            result.add(obj);
        }
        return result;
    }
}
