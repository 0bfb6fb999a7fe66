// Stand-in for the host platform: queries the in-memory data store into plain rows of the selected
// fields ("a, ref.b, entry.c as alias"); selecting an entry's field gives one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String[]> fields = new ArrayList<>();
        Set<String> expanded = new LinkedHashSet<>();
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            String alias = parts.length > 1 ? parts[1].trim() : path;
            DataStore.checkPath(type, path);
            int dot = path.indexOf('.');
            DynamicProperty head = type.getProperty(dot < 0 ? path : path.substring(0, dot));
            if (head.getItemType() != null) {
                expanded.add(head.getName().toLowerCase());
            }
            fields.add(new String[]{path, alias});
            rowType.addProperty(new DynamicProperty(alias, Object.class, null, null));
        }
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject object : DataStore.find(entityName, null)) {
            for (Map<String, DynamicObject> rows : combinations(object, new ArrayList<>(expanded))) {
                if (DataStore.test(filters, path -> DataStore.resolve(object, path, rows))) {
                    matches.add(new Object[]{object, rows});
                }
            }
        }
        sort(matches, orderBys);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] match : matches) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] field : fields) {
                row.set(field[1], value(match, field[0]));
            }
            result.add(row);
        }
        return result;
    }

    /** The rows of query(...) as a data set; the columns are the selected fields (or their aliases) in order. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        // algoKey is not used here, and every column is typed Object, because query gives each
        // alias an Object property; the platform's columns carry the field types instead.
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys, -1);
        List<DynamicProperty> columns = new ArrayList<>(rows.getDynamicObjectType().getProperties());
        String[] names = new String[columns.size()];
        Class<?>[] types = new Class<?>[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).getName();
            types[i] = columns.get(i).getPropertyType();
        }
        RowMeta rowMeta = new RowMeta(names, types);
        List<Row> dataRows = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            dataRows.add(new PersistedArrayRow(rowMeta, values, false));
        }
        return new DataSet(rowMeta, dataRows);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.find(entityName, filters).isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static Object value(Object[] match, String path) {
        Object value = DataStore.resolve((DynamicObject) match[0], path, (Map<String, DynamicObject>) match[1]);
        if (value instanceof QFilter.AnyOf) {
            value = ((QFilter.AnyOf) value).isEmpty() ? null : ((QFilter.AnyOf) value).get(0);
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }

    /** One map (entry name -> current row) per combination of the rows of the expanded entries. */
    private static List<Map<String, DynamicObject>> combinations(DynamicObject object, List<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> partial : result) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(entry);
                if (rows.isEmpty()) {
                    next.add(partial);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> one = new HashMap<>(partial);
                    one.put(entry, row);
                    next.add(one);
                }
            }
            result = next;
        }
        return result;
    }

    private static void sort(List<Object[]> matches, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> order = null;
        for (String item : orderBys.split(",")) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> one = (a, b) -> {
                Object x = value(a, parts[0]);
                Object y = value(b, parts[0]);
                Integer compared = QFilter.compare(x, y);
                int result = compared != null ? compared : (x == null ? (y == null ? 0 : -1) : 1);
                return desc ? -result : result;
            };
            order = order == null ? one : order.thenComparing(one);
        }
        matches.sort(order);
    }
}
