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

    /** The default "@currentorg" is the org the user works in. */
    @Override
    public Object newValue() {
        Object value = super.newValue();
        return "@currentorg".equals(value) ? convert(kd.bos.context.RequestContext.get().getOrgId()) : value;
    }

    /** A row or its primary key becomes the referenced row. */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject || "@currentorg".equals(value)) {
            return value;
        }
        if (value.toString().isEmpty() || "0".equals(value.toString())) {
            return null;
        }
        return Store.get().reference(baseEntityId, value);
    }
}
