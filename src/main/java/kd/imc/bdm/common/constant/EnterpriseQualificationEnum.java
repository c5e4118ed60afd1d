/*
 * Codes for the tobacco qualification marks of an enterprise, looked up by display name.
 */
package kd.imc.bdm.common.constant;

/**
 * 企业资质(bdm_enterprise_info.tobaccomark)；其他企业为 0
 */
public enum EnterpriseQualificationEnum {
    TOBACCO_PRODUCE("1", "卷烟生产企业"),
    TOBACCO_WHOLESALE("2", "卷烟批发企业");

    private final String code;
    private final String name;

    EnterpriseQualificationEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for any unlisted name; the 0 value stored for other enterprises has no constant
     * here, so callers must handle that case separately.
     */
    public static EnterpriseQualificationEnum getByName(String name) {
        for (EnterpriseQualificationEnum value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }
}
