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
    /** 1 when the user holds the permission item of the entity in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult orgs = getAllPermOrgs(userId, appId, entityNum, permItemId);
        return orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(orgId) ? 1 : 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return permOrgs(new QFilter("user", "=", userId)
                .and(new QFilter("entity", "=", entityNum).or("entity", "=", ""))
                .and(new QFilter("permitem", "=", permItemId).or("permitem", "=", "")));
    }

    /** The orgs in which the user holds any grant. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return permOrgs(new QFilter("user", "=", userId));
    }

    private static HasPermOrgResult permOrgs(QFilter filter) {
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
