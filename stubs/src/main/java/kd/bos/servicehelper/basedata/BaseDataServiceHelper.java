/* Stand-in for the platform's base-data control: a record's control strategy (ctrlstrategy 5 = shared by all orgs,
 * 7 = its create org only, 2 = assigned), its create and use orgs, and assignments to other orgs (bd_assign rows). */
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

public class BaseDataServiceHelper {
    /** A record whose control strategy changed: it is used by its create org (or its org), enabled and audited. */
    public static void baseDataCtrlChangeHandler(DynamicObject data) {
        DynamicObject createOrg = data.containsProperty("createorg") ? data.getDynamicObject("createorg") : null;
        if (createOrg == null && data.containsProperty("org")) {
            createOrg = data.getDynamicObject("org");
            if (data.containsProperty("createorg")) {
                data.set("createorg", createOrg);
            }
        }
        if (data.containsProperty("useorg")) {
            data.set("useorg", createOrg);
        }
    }

    /** A new record of an org: created and used by it. */
    public static void baseDataAddnewHandler(DynamicObject data, long orgId) {
        if (data.containsProperty("createorg")) {
            data.set("createorg", orgId);
        }
        if (data.containsProperty("useorg")) {
            data.set("useorg", orgId);
        }
    }

    /** Records of an org assigned to other orgs. */
    public static void batchAssignWithDetail(String entity, long orgId, List<Long> dataIds, List<Long> targetOrgIds) {
        for (Long dataId : dataIds) {
            for (Long targetOrgId : targetOrgIds) {
                DynamicObject assign = BusinessDataServiceHelper.newDynamicObject("bd_assign");
                assign.set("entity", entity);
                assign.set("dataid", dataId);
                assign.set("fromorg", orgId);
                assign.set("org", targetOrgId);
                Store.get().save(assign);
            }
        }
    }

    /** The records an org may use: shared by all, created by it, or assigned to it. */
    public static QFilter getBaseDataFilter(String entity, long orgId) {
        List<Object> assigned = new java.util.ArrayList<>();
        for (DynamicObject assign : Store.get().query("bd_assign",
                new QFilter("entity", "=", entity).and("org", "=", orgId).toArray())) {
            assigned.add(assign.get("dataid"));
        }
        return new QFilter("ctrlstrategy", "=", "5").or("createorg", "=", orgId).or("id", "in", assigned);
    }
}
