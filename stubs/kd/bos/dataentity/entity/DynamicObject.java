// Stand-in for the host platform: a data object of an entity type. Only the properties its type declares can be read or set;
// a dotted path reads through a reference, and a reference "x" is also reachable by its id as "x_id".
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : values.get("id");
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            String key = property.getName().toLowerCase();
            Object value = values.get(key);
            if (property.getItemType() != null && value == null) {
                value = new DynamicObjectCollection(property.getItemType(), this);
                values.put(key, value);
            } else if (property.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
                return DataStore.findById(property.getRefEntity(), value);
            }
            return value;
        }
        DynamicProperty ref = refOfIdName(name);
        if (ref != null) {
            Object value = values.get(ref.getName().toLowerCase());
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            property = refOfIdName(name);
            if (property == null) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
            }
        } else if (property.getPropertyType() == LocaleString.class && value instanceof String) {
            value = new LocaleString((String) value);
        }
        values.put(property.getName().toLowerCase(), value);
    }

    private DynamicProperty refOfIdName(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        DynamicProperty property = type.getProperty(name.substring(0, name.length() - 3));
        return property != null && property.getRefEntity() != null ? property : null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        BigDecimal value = getBigDecimal(name);
        return value.intValue();
    }

    public long getLong(String name) {
        BigDecimal value = getBigDecimal(name);
        return value.longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        return new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return value == null ? new LocaleString() : (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
