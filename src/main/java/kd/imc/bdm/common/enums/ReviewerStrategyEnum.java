/*
 * Names the two reviewer strategy codes that need handling: a given reviewer is 2 and manual entry
 * is 3. No constant exists for any other stored code.
 */
package kd.imc.bdm.common.enums;

/**
 * 复核人策略(reviewer 的值)，一位编码；其余值为不设置
 */
public enum ReviewerStrategyEnum {
    /**
     * 指定复核人
     */
    APPOINT_REVIEWER("2"),
    /**
     * 手工录入
     */
    PERSON_EDIT("3");

    private final String code;

    ReviewerStrategyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
