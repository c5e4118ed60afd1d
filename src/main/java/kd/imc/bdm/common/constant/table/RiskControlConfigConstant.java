/*
 * Provides the enums behind risk control configuration: the unit of the comparison range, and the
 * columns that control conditions display by label. Each enum resolves a constant from its stored
 * code.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 管控参数配置(bdm_risk_control_config)
 */
public class RiskControlConfigConstant {

    /**
     * 对比数据范围的单位(scopeunit)
     */
    public enum ScopeUnitEnum {
        SCOPE_UNIT_DAY("day", "天"),
        SCOPE_UNIT_MONTH("month", "月");

        private final String code;
        private final String desc;

        ScopeUnitEnum(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * The match on the code is exact and case-sensitive, so "Day" or null gives null and
         * callers must handle a missing unit.
         */
        public static ScopeUnitEnum getScopeUnitEnumByCode(String code) {
            for (ScopeUnitEnum unit : values()) {
                if (unit.code.equals(code)) {
                    return unit;
                }
            }
            return null;
        }
    }

    /**
     * 管控条件中改用的列名
     */
    public enum SelectFieldEnum {
        BUYER_TAX_NO("buyertaxno", "购方税号"),
        SALER_TAX_NO("salertaxno", "销方税号"),
        ORG_NUMBER("orgid.number", "组织编码"),
        ORG_NAME("orgid.name", "组织名称");

        private final String code;
        private final String name;

        SelectFieldEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * The enum exposes only the name, so this lookup is how a stored column code becomes its
         * display label; for example "salertaxno" gives 销方税号. An unknown code gives null.
         */
        public static SelectFieldEnum getSelectFieldEnumByCode(String code) {
            for (SelectFieldEnum field : values()) {
                if (field.code.equals(code)) {
                    return field;
                }
            }
            return null;
        }
    }
}
