// Stand-in for the host platform: an entity type that knows the properties its objects carry.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private IDataEntityType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase());
    }

    @Override
    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public DynamicProperty addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName().toLowerCase(), property);
        return property;
    }
}
