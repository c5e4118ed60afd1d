/* Stand-in for the platform's org service: the root org is the one without a parent. */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        for (DynamicObject org : Store.get().query("bos_org", QFilter.isNull("parent").toArray())) {
            return (Long) org.getPkValue();
        }
        return 0L;
    }
}
