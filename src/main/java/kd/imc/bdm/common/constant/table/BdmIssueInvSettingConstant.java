/*
 * Holds the stored values of the over-length field option in batch invoicing rules; only the hint
 * value "1" has a constant here.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 批量开票规则(bdm_issue_inv_setting)
 */
public class BdmIssueInvSettingConstant {

    /**
     * 字段超长处理(fieldtolong)
     */
    public enum FieldToLongValueEnum {
        /**
         * 超长提示
         */
        TO_LONG_HINT("1");

        private final String value;

        FieldToLongValueEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
