// Stand-in for the host platform: the in-memory store of the platform's business data, by entity
// and id. Loads and queries hand out copies; only save changes what is stored. Safe to use from
// several threads. The host's part (an example, a test) fills it through SaveServiceHelper and
// empties it with clear().
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QFilter;

/**
 * Keeps the business data in static maps in this process's memory, unlike the platform, whose ORM
 * reads and writes a database. Nothing stored here outlives the JVM, and clear() or restore()
 * replaces all of it at once.
 */
public final class DataStore {

    private static final AtomicLong IDS = new AtomicLong(100000000L);
    private static Map<String, Map<String, DynamicObject>> data = new HashMap<>();

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        data = new HashMap<>();
    }

    public static synchronized Object snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new HashMap<>();
        data.forEach((entity, rows) -> {
            Map<String, DynamicObject> rowsCopy = new LinkedHashMap<>();
            rows.forEach((id, row) -> rowsCopy.put(id, copy(row)));
            copy.put(entity, rowsCopy);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data = (Map<String, Map<String, DynamicObject>>) snapshot;
    }

    /** A copy of the stored object of that entity with that id, or null. */
    public static synchronized DynamicObject findById(String entity, Object id) {
        DynamicObject found = id == null ? null : rows(entity).get(id.toString());
        return found == null ? null : copy(found);
    }

    /** Copies of the stored objects that meet all the filters, in the order they were first saved. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entity).values()) {
            if (test(filters, path -> resolve(row, path, null))) {
                found.add(copy(row));
            }
        }
        return found;
    }

    /** Stores copies of the objects (a repeated id replaces); new objects and entry rows get ids. */
    public static synchronized Object[] save(DynamicObject[] objects) {
        Object[] saved = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            giveIds(objects[i]);
            DynamicObject copy = copy(objects[i]);
            rows(objects[i].getDataEntityType().getName()).put(copy.getPkValue().toString(), copy);
            saved[i] = copy(copy);
        }
        return saved;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = find(entity, filters);
        found.forEach(row -> rows(entity).remove(row.getPkValue().toString()));
        return found.size();
    }

    private static Map<String, DynamicObject> rows(String entity) {
        return data.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static boolean test(QFilter[] filters, Function<String, Object> resolver) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void giveIds(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || "0".equals(id.toString()) || id.toString().isEmpty()) {
            object.set("id", newId());
        }
        for (DynamicProperty property : object.getDataEntityType().getProperties()) {
            if (property.getItemType() != null) {
                object.getDynamicObjectCollection(property.getName()).forEach(DataStore::giveIds);
            }
        }
    }

    /** A deep copy: entries are copied row by row; a reference is kept as its id. */
    public static DynamicObject copy(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        DynamicObject copy = new DynamicObject(type);
        copy.setParent(object.getParent());
        for (DynamicProperty property : type.getProperties()) {
            String name = property.getName();
            if (property.getItemType() != null) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : object.getDynamicObjectCollection(name)) {
                    DynamicObject rowCopy = copy(row);
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
            } else if (property.getRefEntity() != null) {
                copy.set(name + "_id", object.get(name + "_id"));
            } else {
                Object value = object.get(name);
                copy.set(name, value instanceof LocaleString ? LocaleString.fromMap((LocaleString) value) : value);
            }
        }
        return copy;
    }

    /**
     * The value of a path on an object: a header field, "entry.field" (the current row of that entry
     * when one is given, else every row's value), "ref.field" through a reference, or "ref_id".
     */
    public static Object resolve(DynamicObject object, String path, Map<String, DynamicObject> currentRows) {
        DynamicObjectType type = object.getDataEntityType();
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        DynamicProperty property = type.getProperty(head);
        if (property == null && head.endsWith("_id") && dot < 0) {
            DynamicProperty ref = type.getProperty(head.substring(0, head.length() - 3));
            if (ref != null && ref.getRefEntity() != null) {
                return object.get(head);
            }
        }
        if (property == null || (dot < 0 && property.getItemType() != null)) {
            throw noSuchProperty(type, path);
        }
        if (dot < 0) {
            return property.getRefEntity() != null ? object.get(head + "_id") : object.get(head);
        }
        String rest = path.substring(dot + 1);
        if (property.getItemType() != null) {
            DynamicObject current = currentRows == null ? null : currentRows.get(property.getName().toLowerCase());
            if (current != null) {
                return resolve(current, rest, currentRows);
            }
            QFilter.AnyOf values = new QFilter.AnyOf();
            for (DynamicObject row : object.getDynamicObjectCollection(head)) {
                Object value = resolve(row, rest, currentRows);
                if (value instanceof QFilter.AnyOf) {
                    values.addAll((QFilter.AnyOf) value);
                } else {
                    values.add(value);
                }
            }
            return values;
        }
        if (property.getRefEntity() != null) {
            DynamicObject ref = object.getDynamicObject(head);
            if (ref == null) {
                checkPath(EntityMetadataCache.getDataEntityType(property.getRefEntity()), rest);
                return null;
            }
            return resolve(ref, rest, currentRows);
        }
        throw noSuchProperty(type, path);
    }

    /** Throws when a path does not name a field of the type (through entries and references). */
    public static void checkPath(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        DynamicProperty property = type.getProperty(head);
        if (property == null && dot < 0 && head.endsWith("_id")) {
            property = type.getProperty(head.substring(0, head.length() - 3));
            if (property != null && property.getRefEntity() != null) {
                return;
            }
            property = null;
        }
        if (property == null || (dot < 0 && property.getItemType() != null)) {
            throw noSuchProperty(type, path);
        }
        if (dot < 0) {
            return;
        }
        String rest = path.substring(dot + 1);
        if (property.getItemType() != null) {
            checkPath(property.getItemType(), rest);
        } else if (property.getRefEntity() != null) {
            checkPath(EntityMetadataCache.getDataEntityType(property.getRefEntity()), rest);
        } else {
            throw noSuchProperty(type, path);
        }
    }

    private static KDBizException noSuchProperty(DynamicObjectType type, String path) {
        return new KDBizException(new NoSuchPropertyException(type.getName() + " has no property " + path),
                new ErrorCode("NoSuchProperty", type.getName() + " has no property " + path));
    }
}
