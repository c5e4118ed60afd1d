/* Stand-in for the platform's query service: flat rows of the selected fields (dotted paths through basedata allowed,
 * "path as alias" names a column), read from the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+");
            String column = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            columns.add(new String[]{parts[0].trim(), column});
            type.addProperty(new FieldProp(column, "object"));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (DynamicObject source : Store.get().query(entityName, filters)) {
            DynamicObject row = rows.addNew();
            for (String[] column : columns) {
                List<Object> values = Store.values(source, column[0]);
                Object value = values.isEmpty() ? null : values.get(0);
                row.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    /** Rows in the order of a field ("field desc" for descending), at most top of them. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = query(entityName, selectFields + "," + orderBy.split("\\s+")[0] + " as orderby_", filters);
        Comparator<DynamicObject> order = Comparator.comparing(row -> (Comparable) row.get("orderby_"),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        rows.sort(orderBy.trim().toLowerCase().endsWith(" desc") ? order.reversed() : order);
        while (top > 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.get().query(entityName, filters).isEmpty();
    }
}
