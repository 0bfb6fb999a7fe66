// Stand-in for the host platform (kd.bos data entities): the data entity type of a plain Java class, its
// properties being the class's instance fields.
package kd.bos.dataentity.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {

    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new ClassType(type);
    }

    /** A data entity type backed by a Java class. */
    public static class ClassType implements IDataEntityType {

        private final Class<?> javaType;

        ClassType(Class<?> javaType) {
            this.javaType = javaType;
        }

        public Class<?> getJavaType() {
            return javaType;
        }

        @Override
        public String getName() {
            return javaType.getSimpleName();
        }

        @Override
        public IDataEntityType getParent() {
            return null;
        }

        @Override
        public Collection<FieldProperty> getProperties() {
            List<FieldProperty> properties = new ArrayList<>();
            for (Class<?> c = javaType; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        properties.add(new FieldProperty(this, field));
                    }
                }
            }
            return properties;
        }
    }

    /** A property backed by a field. */
    public static class FieldProperty implements IDataEntityProperty {

        private final ClassType parent;

        private final Field field;

        FieldProperty(ClassType parent, Field field) {
            this.parent = parent;
            this.field = field;
            field.setAccessible(true);
        }

        public Field getField() {
            return field;
        }

        @Override
        public String getName() {
            return field.getName();
        }

        @Override
        public IDataEntityType getParent() {
            return parent;
        }
    }
}
