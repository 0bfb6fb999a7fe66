// Stand-in for the host platform: the main type of an entity, with all its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the header and of its entries (at any depth), by name; entries themselves are left out. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty property : type.getProperties()) {
            if (property.getItemType() != null) {
                collectFields(property.getItemType(), fields);
            } else {
                fields.putIfAbsent(property.getName(), property);
            }
        }
    }
}
