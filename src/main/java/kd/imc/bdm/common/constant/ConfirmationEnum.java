/*
 * Pairs the stored yes/no flags "1" and "0" with their Chinese display text, and can find a
 * constant from that text.
 */
package kd.imc.bdm.common.constant;

/**
 * 是/否
 */
public enum ConfirmationEnum {
    YES("1", "是"),
    NO("0", "否");

    private final String value;
    private final String desc;

    ConfirmationEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the exact text only; any other input, including null, gives null rather than an
     * exception.
     */
    public static ConfirmationEnum getByDesc(String desc) {
        for (ConfirmationEnum confirmation : values()) {
            if (confirmation.desc.equals(desc)) {
                return confirmation;
            }
        }
        return null;
    }
}
