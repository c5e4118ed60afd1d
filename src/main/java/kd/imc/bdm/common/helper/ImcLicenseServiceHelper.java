/*
 * Looks up license counts and validity dates from the platform license service by license group.
 */
package kd.imc.bdm.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.imc.bdm.common.constant.PermissionEnum;

/**
 * 发票服务许可：平台许可服务中各服务的许可数量与有效期
 */
public class ImcLicenseServiceHelper {

    /**
     * 服务(服务组编号)的许可总数
     */
    public static int getLicenseTotalNumber(String permissionNo) {
        // The permission number is mapped to its license group through PermissionEnum; the first
        // matching constant wins.
        for (PermissionEnum permission : PermissionEnum.values()) {
            if (permission.getPermissionNo().equals(permissionNo)) {
                return LicenseServiceHelper.getLicenseCount(permission.getLicenseGroupId());
            }
        }
        // An unknown or null number gives 0 rather than an error.
        return 0;
    }

    /**
     * 许可分组的有效期：beginDate、expireDate
     */
    public static Map<String, Date> getDateRange(long licenseGroupId) {
        return LicenseServiceHelper.getLicenseDateRange(licenseGroupId);
    }
}
