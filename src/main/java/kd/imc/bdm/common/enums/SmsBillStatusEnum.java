/*
 * Maps the SMS setting bill states to one-letter codes A to D with localized descriptions, and
 * decides which states may be submitted for audit.
 */
package kd.imc.bdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 短信设置单据状态
 */
public enum SmsBillStatusEnum {
    SAVE("A", ResManager.loadKDString("暂存", "SmsBillStatusEnum_0", "imc-bdm-common")),
    AUDITTING("B", ResManager.loadKDString("审核中", "SmsBillStatusEnum_1", "imc-bdm-common")),
    AUDIT_SUCCESS("C", ResManager.loadKDString("审核通过", "SmsBillStatusEnum_2", "imc-bdm-common")),
    AUDIT_FAIL("D", ResManager.loadKDString("审核不通过", "SmsBillStatusEnum_3", "imc-bdm-common"));

    private final String statusText;
    private final String description;

    SmsBillStatusEnum(String statusText, String description) {
        this.statusText = statusText;
        this.description = description;
    }

    public String getStatusText() {
        return statusText;
    }

    /**
     * Returns an empty string, not null, for an unknown or null status, so the result can be shown
     * directly.
     */
    public static String getDescription(String status) {
        for (SmsBillStatusEnum value : values()) {
            if (value.statusText.equals(status)) {
                return value.description;
            }
        }
        return "";
    }

    /**
     * 暂存或审核不通过的可提交审核
     */
    public static boolean submitAudit(String status) {
        // Compares from the constants, so a null status gives false. For example, "D" returns
        // true, and "B" returns false because that bill is already under audit.
        return SAVE.statusText.equals(status) || AUDIT_FAIL.statusText.equals(status);
    }
}
