/* Stand-in for the platform's delete service: removes rows of the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {
    public static void delete(MainEntityType entityType, Object[] pks) {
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
