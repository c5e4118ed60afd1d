/* Stand-in for the platform's business-data service: loads and creates rows through the in-memory store. */
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.FormMeta;
import standin.Store;
import standin.Trace;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get().load(entityName, pk);
    }

    /** The rows that pass the filters, by primary key (no cache here: read from the store). */
    public static java.util.Map<Object, DynamicObject> loadFromCache(kd.bos.entity.MainEntityType type, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> rows = new java.util.LinkedHashMap<>();
        for (DynamicObject row : load(type.getName(), "", filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    /**
     * selectProperties is ignored in this stub, so the whole stored row comes back; the platform
     * loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get().load(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /**
     * selectProperties is ignored in this stub, so every field of each row comes back; the
     * platform fills only the listed ones.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.get().query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The rows in the order of a field. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.get().query(entityName, filters);
        rows.sort(Comparator.comparing(row -> (Comparable) Store.values(row, orderBy.trim().split("\\s+")[0]).get(0),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return rows.toArray(new DynamicObject[0]);
    }

    /** One page (from 0) of rows in the order of a field. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        DynamicObject[] rows = load(entityName, selectProperties, filters, orderBy);
        int from = Math.min(rows.length, pageIndex * pageSize);
        return java.util.Arrays.copyOfRange(rows, from, Math.min(rows.length, from + pageSize));
    }

    /** The stand-in keeps no data cache in front of its store: there is nothing to drop but the record of it. */
    public static void removeCache(DynamicObjectType type) {
        Trace.say("data cache of " + type.getName() + " removed");
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(FormMeta.get(entityName).getEntityType());
    }
}
