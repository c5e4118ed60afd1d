/*
 * Maps the bill data states save, submit and audit passed to their stored one-letter codes A, B
 * and C.
 */
package kd.imc.bdm.common.constant;

/**
 * 数据状态
 */
public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT_SUCCESS("C");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
