/* Stand-in for the platform's multi-select basedata property: rows each holding one referenced row in fbasedataid. */
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    public MulBasedataProp(String name, String baseEntityId) {
        super(name, itemType(name, baseEntityId));
    }

    private static DynamicObjectType itemType(String name, String baseEntityId) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        return type;
    }

    /** Fills the rows from keys: a comma list, an array or a collection of keys or rows. */
    public void fill(DynamicObjectCollection rows, Object value) {
        rows.clear();
        Collection<?> keys = value instanceof Collection ? (Collection<?>) value : value instanceof Object[]
                ? Arrays.asList((Object[]) value) : value == null || value.toString().isEmpty()
                ? Arrays.asList() : Arrays.asList(value.toString().split(","));
        for (Object key : keys) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", key instanceof DynamicObject && ((DynamicObject) key).containsProperty("fbasedataid")
                    ? ((DynamicObject) key).get("fbasedataid") : key);
        }
    }
}
