/*
 * Groups three code and name enums for enterprise records: receiving authentication method,
 * digital-invoice issue channel and enterprise role. All three resolve a constant from its display
 * name through one shared generic lookup.
 */
package kd.imc.bdm.common.constant;

/**
 * 企业(bdm_enterprise_baseinfo)的认证方式、开票渠道与企业角色：编码与名称
 */
public class EnterpriseConstant {

    /**
     * Scans the constants in declaration order and returns the first whose extracted name equals
     * the input. No match gives null, and so does a null input, because equals is called on the
     * stored name. Example: byName(EnterpriseRoleEnum.values(), "使用单位", ...) returns USER_UNIT.
     */
    private static <E extends Enum<E>> E byName(E[] values, String name, java.util.function.Function<E, String> names) {
        for (E value : values) {
            if (names.apply(value).equals(name)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 收票认证方式
     */
    public enum AuthTypeEnum {
        NATURAL_SYSTEM_AUTH("5", "乐企平台");

        private final String code;
        private final String name;

        AuthTypeEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public static AuthTypeEnum getByName(String name) {
            return byName(values(), name, value -> value.name);
        }
    }

    /**
     * 数电开票渠道
     */
    public enum IssueChannelEnum {
        /**
         * Shares its display text with the authentication constant but stores code "2" instead of
         * "5", so codes must not be copied between the two enums.
         */
        NATURAL_SYSTEM_AUTH("2", "乐企平台");

        private final String code;
        private final String name;

        IssueChannelEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public static IssueChannelEnum getByName(String name) {
            return byName(values(), name, value -> value.name);
        }
    }

    /**
     * 乐企企业角色
     */
    public enum EnterpriseRoleEnum {
        ACCESS_UNIT("1", "接入单位"),
        USER_UNIT("2", "使用单位");

        private final String code;
        private final String name;

        EnterpriseRoleEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public static EnterpriseRoleEnum getByName(String name) {
            return byName(values(), name, value -> value.name);
        }
    }
}
