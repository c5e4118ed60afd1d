/*
 * Describes the invoice service groups. Each group has a stored permission number, a localized
 * display name, and a numeric license group id that ties the service to its licensing group.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发票服务(bdm_invoice_permission 的服务组)
 */
public enum PermissionEnum {
    ISSUE_INVOICE_SERVICE("1", ResManager.loadKDString("开票服务", "PermissionEnum_0", "imc-bdm-common"), 1001L),
    COLLECT_INVOICE_SERVICE("2", ResManager.loadKDString("收票服务", "PermissionEnum_1", "imc-bdm-common"), 1002L),
    /**
     * The warning service's group id 1003 equals the default of the auth group id entry in
     * CacheKeyEnum, so changing one without the other makes them disagree.
     */
    INVOICE_WARNING_SERVICE("3", ResManager.loadKDString("发票预警服务", "PermissionEnum_2", "imc-bdm-common"), 1003L);

    private final String permissionNo;
    private final String name;
    private final long licenseGroupId;

    PermissionEnum(String permissionNo, String name, long licenseGroupId) {
        this.permissionNo = permissionNo;
        this.name = name;
        this.licenseGroupId = licenseGroupId;
    }

    public String getPermissionNo() {
        return permissionNo;
    }

    public String getName() {
        return name;
    }

    /**
     * 服务对应的许可分组
     */
    public long getLicenseGroupId() {
        return licenseGroupId;
    }
}
