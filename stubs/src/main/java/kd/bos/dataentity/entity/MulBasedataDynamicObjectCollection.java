/* Stand-in for the platform's rows of a multi-select basedata field (each row holds one reference in fbasedataid). */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType itemType, DynamicObject parent) {
        super(itemType, parent);
    }
}
