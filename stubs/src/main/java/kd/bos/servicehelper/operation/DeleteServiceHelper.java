/* Stand-in for the platform's delete service: removes rows of the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {
    /** Rows of an entity, or rows of an entry type wherever they stand. */
    public static void delete(DynamicObjectType entityType, Object[] pks) {
        if (!(entityType instanceof MainEntityType)) {
            Store.get().deleteEntryRows(entityType.getName(), java.util.Arrays.asList(pks));
            return;
        }
        for (Object pk : pks) {
            Store.get().delete(entityType.getName(), pk);
        }
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Store.get().query(entityName, filters)) {
            Store.get().delete(entityName, row.getPkValue());
            count++;
        }
        return count;
    }
}
