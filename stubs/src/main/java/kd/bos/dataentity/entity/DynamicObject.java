/* Stand-in for the platform's data entity: the values of one row of an entity, typed by its DynamicObjectType. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObject implements DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (!type.isStringPrimaryKey()) {
            values.put(type.getPrimaryKeyName(), 0L);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof kd.bos.entity.property.MulBasedataProp) {
                values.put(property.getName(), new MulBasedataDynamicObjectCollection(
                        ((EntryProp) property).getDynamicCollectionItemPropertyType(), this));
            } else if (property instanceof EntryProp) {
                values.put(property.getName(), new DynamicObjectCollection(
                        ((EntryProp) property).getDynamicCollectionItemPropertyType(), this));
            } else if (property instanceof FieldProp) {
                values.put(property.getName(), ((FieldProp) property).newValue());
            }
        }
    }

    /** Whether the record was read from the store (or written to it). */
    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get(type.getPrimaryKeyName());
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null || type.getPrimaryKeyName().equals(name);
    }

    private String canonical(String name) {
        IDataEntityProperty property = type.getProperty(name);
        return property == null ? name : property.getName();
    }

    /** A field's value; "ref.field" reads a field of a referenced row. */
    public Object get(String name) {
        name = canonical(name);
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name) && type.getProperty(name.substring(0, dot)) != null) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        if (!values.containsKey(name) && name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        if (!containsProperty(name)) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no field " + name);
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        name = canonical(name);
        IDataEntityProperty property = type.getProperty(name);
        if (property instanceof kd.bos.entity.property.MulBasedataProp && !(value instanceof MulBasedataDynamicObjectCollection)) {
            ((kd.bos.entity.property.MulBasedataProp) property).fill(getDynamicObjectCollection(name), value);
            return;
        }
        if (property instanceof FieldProp && !(property instanceof EntryProp)) {
            value = ((FieldProp) property).convert(value);
        } else if (property == null && type.getPrimaryKeyName().equals(name) && value != null && !type.isStringPrimaryKey()) {
            value = Long.valueOf(value.toString());
        }
        values.put(name, value);
        state.getSetFields().add(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
