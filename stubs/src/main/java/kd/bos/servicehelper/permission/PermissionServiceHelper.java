/* Stand-in for the platform's permission service: grants come only from rows of perm_userperm (user, org or all orgs,
 * entity or all, permission item or all); nothing is granted by default. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import standin.Store;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId)
                .and(new QFilter("entity", "=", entityNum).or("entity", "=", ""))
                .and(new QFilter("permitem", "=", permItemId).or("permitem", "=", ""));
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : Store.get().query("perm_userperm", filter.toArray())) {
            DynamicObject org = grant.getDynamicObject("org");
            if (org == null) {
                all = true;
            } else if (!orgs.contains((Long) org.getPkValue())) {
                orgs.add((Long) org.getPkValue());
            }
        }
        return new HasPermOrgResultImpl(all, orgs);
    }
}
