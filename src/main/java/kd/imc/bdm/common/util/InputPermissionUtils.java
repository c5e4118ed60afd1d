/*
 * Checks and creates an enterprise's invoice-collection service permission record. checkAuth
 * queries by tax number. savePermission resolves an organization to its enterprise and passes
 * through saveInputPermissionByEp to the private saver. That saver inserts an unauthorized record
 * only when none exists for the enterprise and service group.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.PermissionEnum;

/**
 * 收票服务权限(bdm_invoice_permission 服务组 2)
 */
public class InputPermissionUtils {
    /**
     * Permission number from the enum, used as the servergroup value in every query and insert
     * here.
     */
    private static final String COLLECT_SERVICE = PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo();
    /**
     * The authstate value checkAuth requires; new records are written with "0" instead.
     */
    private static final String AUTHORIZED = "1";

    /**
     * 税号的企业已授权收票服务(授权后不能再改名称和税号)
     */
    public static boolean checkAuth(String taxNo) {
        // A null or empty tax number is reported as unauthorized without a query.
        if (taxNo == null || taxNo.isEmpty()) {
            return false;
        }
        // A record must match all three conditions: tax number, service group and authorized
        // state.
        return QueryServiceHelper.exists("bdm_invoice_permission", new QFilter("epinfo.number", "=", taxNo)
                .and("servergroup", "=", COLLECT_SERVICE).and("authstate", "=", AUTHORIZED).toArray());
    }

    /**
     * 组织的企业加入收票服务(未授权)，已有的不变
     */
    public static void savePermission(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        // A missing organization, or one with no enterprise, does nothing.
        DynamicObject enterprise = org == null ? null : org.getDynamicObject("epinfo");
        if (enterprise != null) {
            saveInputPermissionByEp(new Object[]{enterprise.getPkValue()});
        }
    }

    /**
     * 企业加入收票服务(未授权)，已有的不变
     */
    public static void saveInputPermissionByEp(Object[] enterprisePks) {
        for (Object pk : enterprisePks) {
            // Each key is loaded separately, and a key with no enterprise record is skipped by the
            // null check in the saver.
            saveInputPermission(BusinessDataServiceHelper.loadSingle(pk, "bdm_enterprise_baseinfo"));
        }
    }

    private static void saveInputPermission(DynamicObject enterprise) {
        if (enterprise == null) {
            return;
        }
        QFilter filter = new QFilter("epinfo", "=", enterprise.getPkValue()).and("servergroup", "=", COLLECT_SERVICE);
        // Existence is checked per enterprise and service group whatever the authstate. Repeated
        // calls therefore neither duplicate records nor reset an authorized one.
        if (QueryServiceHelper.exists("bdm_invoice_permission", filter.toArray())) {
            return;
        }
        DynamicObject permission = BusinessDataServiceHelper.newDynamicObject("bdm_invoice_permission");
        permission.set("epinfo", enterprise);
        permission.set("servergroup", COLLECT_SERVICE);
        permission.set("authstate", "0");
        SaveServiceHelper.save(new DynamicObject[]{permission});
    }
}
