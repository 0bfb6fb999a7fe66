// Stand-in for the host platform (kd.bos data entities): writes data entities of the known types as JSON
// ({"_Type_": type name, property: value...}) and reads them back. A QFilter property is kept in its
// serialized form.
package kd.bos.dataentity.serialization;

import java.lang.reflect.Field;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;

public class DcJsonSerializer {

    private static final String TYPE = "_Type_";

    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public String serializeToString(Object entity, Object option) {
        OrmUtils.ClassType type = typeOf(entity.getClass().getSimpleName());
        JSONObject json = new JSONObject(true);
        json.put(TYPE, type.getName());
        try {
            for (OrmUtils.FieldProperty property : type.getProperties()) {
                Object value = property.getField().get(entity);
                json.put(property.getName(), value instanceof QFilter ? ((QFilter) value).toSerializedString() : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return json.toJSONString();
    }

    public Object deserializeFromString(String text, Object option) {
        JSONObject json = JSON.parseObject(text);
        OrmUtils.ClassType type = typeOf(json.getString(TYPE));
        try {
            Object entity = type.getJavaType().getDeclaredConstructor().newInstance();
            for (OrmUtils.FieldProperty property : type.getProperties()) {
                Field field = property.getField();
                Object value = json.get(property.getName());
                if (value != null) {
                    field.set(entity, field.getType() == QFilter.class ? QFilter.fromSerializedString((String) value)
                            : json.getObject(property.getName(), field.getGenericType()));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private OrmUtils.ClassType typeOf(String name) {
        for (IDataEntityType type : types) {
            if (type.getName().equals(name) && type instanceof OrmUtils.ClassType) {
                return (OrmUtils.ClassType) type;
            }
        }
        throw new IllegalArgumentException("Unknown data entity type " + name);
    }
}
