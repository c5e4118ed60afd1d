/*
 * Names the two drawer strategy codes that need handling: a given drawer is 2 and manual entry is
 * 3. No constant exists for any other stored code.
 */
package kd.imc.bdm.common.enums;

/**
 * 开票人策略(drawerstrategy 的值)，一位编码；其余值为不设置
 */
public enum DrawerStrategyEnum {
    /**
     * 指定开票人
     */
    APPOINT_DRAWER("2"),
    /**
     * 手工录入
     */
    PERSON_EDIT("3");

    private final String code;

    DrawerStrategyEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
