/*
 * Names the two payee strategy codes that need handling: a given payee is 2 and manual entry is 3.
 * No constant exists for any other stored code.
 */
package kd.imc.bdm.common.enums;

/**
 * 收款人策略(payee 的值)，一位编码；其余值为不设置
 */
public enum PayeeStrategyEnum {
    /**
     * 指定收款人
     */
    APPOINT_PAYEE("2"),
    /**
     * 手工录入
     */
    PERSON_EDIT("3");

    private final String code;

    PayeeStrategyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
