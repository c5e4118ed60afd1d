/* Stand-in for the platform's query service: flat rows of the selected fields (dotted paths through basedata allowed,
 * "path as alias" names a column), read from the in-memory store; selecting an entry's fields gives a row per entry row
 * that meets the filters. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import standin.FormMeta;
import standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType type = new DynamicObjectType(entityName);
        String entry = null;
        DynamicObjectType entityType = FormMeta.get(entityName).getEntityType();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+");
            String column = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            columns.add(new String[]{parts[0].trim(), column});
            type.addProperty(new FieldProp(column, "object"));
            String head = parts[0].trim().split("\\.")[0];
            if (entityType.getProperty(head) instanceof EntryProp) {
                entry = head;
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (DynamicObject source : Store.get().query(entityName, filters)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(source.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                boolean met = true;
                for (QFilter filter : entryRow == null || filters == null ? new QFilter[0] : filters) {
                    met = met && (filter == null || filter.matches(source, entry, entryRow));
                }
                if (!met) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                for (String[] column : columns) {
                    String path = column[0];
                    List<Object> values;
                    if (entry != null && (path.equals(entry) || path.startsWith(entry + "."))) {
                        values = entryRow == null ? new ArrayList<>() : path.equals(entry)
                                ? Collections.singletonList(entryRow.getPkValue()) : Store.values(entryRow, path.substring(entry.length() + 1));
                    } else {
                        values = Store.values(source, path);
                    }
                    row.set(column[1], values.isEmpty() ? null : values.get(0));
                }
            }
        }
        return rows;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    /** Rows in the order of a field ("field desc" for descending), at most top of them. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        // Every row this returns carries an extra column, orderby_, that holds the sort key. A
        // platform query returns only the selected fields.
        DynamicObjectCollection rows = query(entityName, selectFields + "," + orderBy.trim().split("\\s+")[0] + " as orderby_", filters);
        Comparator<DynamicObject> order = Comparator.comparing(row -> (Comparable) row.get("orderby_"),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        // Only the first word of orderBy is sorted on. The order is descending only when the whole
        // string ends in " desc". So where a platform query takes several sort fields, as in "a
        // desc, b", here the rows are sorted on a alone, and in ascending order.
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

    /** The rows of a query as a data set, columns in the order selected. */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                                   String orderBy) {
        DynamicObjectCollection rows = orderBy == null ? query(entityName, selectFields, filters)
                : query(entityName, selectFields, filters, orderBy);
        List<kd.bos.algo.Row> dataRows = new ArrayList<>();
        for (DynamicObject row : rows) {
            java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
            for (String field : selectFields.split(",")) {
                Object value = row.get(field.trim());
                // a reference column holds 0 when empty
                values.put(field.trim(), value == null && field.trim().endsWith(".id") ? (Object) 0L : value);
            }
            dataRows.add(new kd.bos.algo.Row(values));
        }
        return new kd.bos.algo.DataSet(dataRows);
    }
}
