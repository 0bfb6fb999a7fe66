// Stand-in for the host platform: a property with its value type; a reference names its entity, an entry its row type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final Class<?> propertyType;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private IDataEntityType parent;

    public DynamicProperty(String name, Class<?> propertyType, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.propertyType = propertyType;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The referenced entity of a reference property, else null. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry property, else null. */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
