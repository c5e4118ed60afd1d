/* Stand-in for the platform's basedata property: a reference to a row of another entity, held as that row. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** A row or its primary key becomes the referenced row. */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value.toString().isEmpty() || "0".equals(value.toString())) {
            return null;
        }
        return Store.get().reference(baseEntityId, value);
    }
}
