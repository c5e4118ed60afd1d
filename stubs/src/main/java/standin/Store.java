/* Part of the platform stand-in: the data store. Rows of each entity live in memory as flat maps (a basedata field holds the
 * referenced row's key, an entry holds its rows) and become DynamicObjects when loaded, with their references loaded too. */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final Store INSTANCE = new Store();
    private static final int DEPTH = 2;

    private final Map<String, LinkedHashMap<Object, Map<String, Object>>> tables = new HashMap<>();
    private long lastId = 100000L;

    public static Store get() {
        return INSTANCE;
    }

    public void clear() {
        tables.clear();
        lastId = 100000L;
    }

    /**
     * Keys come from a counter that starts above 100000 and goes back to it on clear, so each run
     * hands out the same small keys in order; the platform generates its long keys itself.
     */
    public long newId() {
        return ++lastId;
    }

    /** An entity's rows; a form that shows another entity's rows (metadata "entity") uses that entity's table. */
    private LinkedHashMap<Object, Map<String, Object>> table(String entity) {
        String stored = entity;
        try {
            stored = FormMeta.get(entity).getEntityId();
        } catch (IllegalArgumentException e) {
            // no metadata: the rows stand under the name given
        }
        return tables.computeIfAbsent(stored, k -> new LinkedHashMap<>());
    }

    private static Object key(DynamicObjectType type, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        return pk == null ? null : type.isStringPrimaryKey() || !pk.toString().matches("-?\\d+") ? pk.toString() : Long.valueOf(pk.toString());
    }

    public DynamicObject load(String entity, Object pk) {
        return load(entity, pk, DEPTH);
    }

    /** The referenced row as a basedata field holds it: loaded one level deep, or only its key if it is gone.
     *  A text that is no key of the entity is taken as the number the user typed. */
    public DynamicObject reference(String entity, Object pk) {
        DynamicObject row = load(entity, pk, 1);
        DynamicObjectType type = FormMeta.get(entity).getEntityType();
        if (row == null && type.getProperty("number") != null) {
            for (Map<String, Object> candidate : table(entity).values()) {
                if (String.valueOf(pk).equals(String.valueOf(candidate.get("number")))) {
                    return inflate(type, candidate, 1);
                }
            }
        }
        if (row == null && !type.isStringPrimaryKey() && !String.valueOf(pk).matches("-?\\d+")) {
            throw new IllegalArgumentException("no " + entity + " numbered " + pk);
        }
        if (row == null) {
            row = new DynamicObject(type);
            row.set(row.getDynamicObjectType().getPrimaryKeyName(), pk);
        }
        return row;
    }

    private DynamicObject load(String entity, Object pk, int depth) {
        DynamicObjectType type = FormMeta.get(entity).getEntityType();
        Map<String, Object> row = table(entity).get(key(type, pk));
        return row == null ? null : inflate(type, row, depth);
    }

    /**
     * Every stored row of the entity is built into an object, with its references, and each filter
     * is then tested in memory; the platform turns a QFilter into a database query instead.
     */
    public List<DynamicObject> query(String entity, QFilter[] filters) {
        DynamicObjectType type = FormMeta.get(entity).getEntityType();
        List<DynamicObject> found = new ArrayList<>();
        for (Map<String, Object> row : table(entity).values()) {
            DynamicObject object = inflate(type, row, DEPTH);
            boolean ok = true;
            // A null filter array, or a null filter inside it, lets every row through, so a query
            // with no filters returns the whole table in insertion order.
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                ok = ok && (filter == null || filter.matches(object));
            }
            if (ok) {
                found.add(object);
            }
        }
        return found;
    }

    public void save(DynamicObject object) {
        save(object, null);
    }

    /** Writes the fields set on an object that was not loaded over its stored row; a loaded one is written whole. */
    public void update(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        save(object, object.getDataEntityState().getFromDatabase() ? null : table(type.getName()).get(key(type, object.getPkValue())));
    }

    private void save(DynamicObject object, Map<String, Object> stored) {
        String entity = object.getDynamicObjectType().getName();
        Map<String, Object> row = flatten(object);
        if (stored != null) {
            stored.forEach((name, value) -> {
                if (!object.getDataEntityState().getSetFields().contains(name)
                        && !(row.get(name) instanceof List && !((List<?>) row.get(name)).isEmpty())) {
                    row.put(name, value);
                }
            });
        }
        object.getDataEntityState().setFromDatabase(true);
        table(entity).put(row.get(object.getDynamicObjectType().getPrimaryKeyName()), row);
        Trace.say("saved " + entity + " " + object.getPkValue() + " " + describe(row));
    }

    public void delete(String entity, Object pk) {
        if (table(entity).remove(key(FormMeta.get(entity).getEntityType(), pk)) != null) {
            Trace.say("deleted " + entity + " " + pk);
        }
    }

    /** Removes entry rows, by key, from every stored row whose entry of that name holds them. */
    @SuppressWarnings("unchecked")
    public void deleteEntryRows(String entry, List<Object> pks) {
        for (Map<Object, Map<String, Object>> table : tables.values()) {
            for (Map<String, Object> row : table.values()) {
                if (row.get(entry) instanceof List && ((List<Map<String, Object>>) row.get(entry))
                        .removeIf(entryRow -> pks.contains(entryRow.get("id")))) {
                    Trace.say("deleted " + entry + " rows " + pks);
                }
            }
        }
    }

    private Map<String, Object> flatten(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        String pkName = type.getPrimaryKeyName();
        Object pk = object.getPkValue();
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
            object.set(pkName, newId());
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(pkName, key(type, object.getPkValue()));
        for (IDataEntityProperty prop : type.getProperties()) {
            Object value = object.get(prop.getName());
            if (prop instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    rows.add(flatten(entryRow));
                }
                value = rows;
            } else if (prop instanceof BasedataProp) {
                value = value == null ? null : ((DynamicObject) value).getPkValue();
            }
            row.put(prop.getName(), value);
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private DynamicObject inflate(DynamicObjectType type, Map<String, Object> row, int depth) {
        DynamicObject object = new DynamicObject(type);
        object.getDataEntityState().setFromDatabase(true);
        object.set(type.getPrimaryKeyName(), row.get(type.getPrimaryKeyName()));
        for (IDataEntityProperty prop : type.getProperties()) {
            Object value = row.get(prop.getName());
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(prop.getName());
                for (Map<String, Object> entryRow : value == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) value) {
                    rows.add(inflate(rows.getDynamicObjectType(), entryRow, depth));
                }
            } else if (prop instanceof BasedataProp) {
                String target = ((BasedataProp) prop).getBaseEntityId();
                DynamicObject ref = value == null ? null : depth > 0 ? load(target, value, depth - 1) : null;
                object.set(prop.getName(), ref != null || value == null ? ref : stub(target, value));
            } else if (row.containsKey(prop.getName())) {
                object.set(prop.getName(), value);
            }
        }
        return object;
    }

    private static DynamicObject stub(String entity, Object pk) {
        DynamicObject ref = new DynamicObject(FormMeta.get(entity).getEntityType());
        ref.set(ref.getDynamicObjectType().getPrimaryKeyName(), pk);
        return ref;
    }

    /** A copy of every row, to put back when a transaction rolls back. */
    public Object snapshot() {
        Map<String, LinkedHashMap<Object, Map<String, Object>>> copy = new HashMap<>();
        tables.forEach((entity, rows) -> {
            LinkedHashMap<Object, Map<String, Object>> rowsCopy = new LinkedHashMap<>();
            rows.forEach((pk, row) -> rowsCopy.put(pk, copyRow(row)));
            copy.put(entity, rowsCopy);
        });
        return new Object[]{copy, lastId};
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyRow(Map<String, Object> row) {
        Map<String, Object> copy = new LinkedHashMap<>(row);
        copy.replaceAll((field, value) -> {
            if (!(value instanceof List)) {
                return value;
            }
            List<Map<String, Object>> entryRows = new ArrayList<>();
            ((List<Map<String, Object>>) value).forEach(entryRow -> entryRows.add(copyRow(entryRow)));
            return entryRows;
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public void restore(Object snapshot) {
        tables.clear();
        tables.putAll((Map<String, LinkedHashMap<Object, Map<String, Object>>>) ((Object[]) snapshot)[0]);
        Trace.say("rolled back");
    }

    /** Loads rows from a JSON file: {"entity": [{"field": value, ...}, ...], ...}; a basedata field takes the key of its row. */
    public void loadFile(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{standin}", InvoiceCloud.address());
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        for (String entity : data.keySet()) {
            DynamicObjectType type = FormMeta.get(entity).getEntityType();
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                Map<String, Object> row = typed(type, rows.getJSONObject(i));
                table(entity).put(row.get(type.getPrimaryKeyName()), row);
            }
        }
    }

    private Map<String, Object> typed(DynamicObjectType type, JSONObject source) {
        Map<String, Object> row = new LinkedHashMap<>();
        Object pk = source.get(type.getPrimaryKeyName());
        row.put(type.getPrimaryKeyName(), key(type, pk == null ? newId() : pk));
        for (IDataEntityProperty prop : type.getProperties()) {
            Object value = source.get(prop.getName());
            if (prop instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                JSONArray entryRows = source.getJSONArray(prop.getName());
                for (int i = 0; entryRows != null && i < entryRows.size(); i++) {
                    JSONObject entryRow = entryRows.get(i) instanceof JSONObject ? entryRows.getJSONObject(i)
                            : new JSONObject(java.util.Collections.singletonMap("fbasedataid", entryRows.get(i)));
                    rows.add(typed(((EntryProp) prop).getDynamicCollectionItemPropertyType(), entryRow));
                }
                value = rows;
            } else if (prop instanceof BasedataProp) {
                value = value == null ? null : key(FormMeta.get(((BasedataProp) prop).getBaseEntityId()).getEntityType(), value);
            } else {
                value = value == null ? ((FieldProp) prop).newValue() : ((FieldProp) prop).convert(value);
            }
            row.put(prop.getName(), value);
        }
        return row;
    }

    /** The values a field path reaches in a row: dotted paths go through basedata and entries ("org.number", "entry.field"). */
    public static List<Object> values(DynamicObject row, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        IDataEntityProperty prop = row.getDynamicObjectType().getProperty(head);
        List<Object> found = new ArrayList<>();
        if (prop instanceof EntryProp) {
            for (DynamicObject entryRow : row.getDynamicObjectCollection(head)) {
                if (rest == null) {
                    found.add(entryRow.getPkValue());
                } else {
                    found.addAll(values(entryRow, rest));
                }
            }
            return found;
        }
        Object value = row.get(head);
        if (prop instanceof BasedataProp && value != null && rest != null && !"id".equals(rest)) {
            return values((DynamicObject) value, rest);
        }
        found.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        return found;
    }

    /** The rows of an entity as text, one a line. */
    public List<String> dump(String entity) {
        List<String> lines = new ArrayList<>();
        for (Map<String, Object> row : table(entity).values()) {
            lines.add(describe(row));
        }
        return lines;
    }

    /** A value as the user reads it: a row by its number (or key), a date by its day. */
    public static String describe(Object value) {
        if (value instanceof DynamicObject && ((DynamicObject) value).getDynamicObjectType().getProperty("fbasedataid") != null) {
            return describe(((DynamicObject) value).get("fbasedataid"));
        }
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            return row.containsProperty("number") && !"".equals(row.get("number")) && row.get("number") != null
                    ? String.valueOf(row.get("number")) : String.valueOf(row.getPkValue());
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            ((Map<?, ?>) value).forEach((field, fieldValue) -> {
                if (fieldValue != null && !"".equals(fieldValue) && !(fieldValue instanceof List && ((List<?>) fieldValue).isEmpty())) {
                    text.append(text.length() > 1 ? ", " : "").append(field).append('=').append(describe(fieldValue));
                }
            });
            return text.append('}').toString();
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            ((List<?>) value).forEach(item -> items.add(describe(item)));
            return items.toString();
        }
        return String.valueOf(value);
    }
}
