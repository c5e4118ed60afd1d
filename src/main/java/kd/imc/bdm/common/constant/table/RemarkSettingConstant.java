/*
 * Holds the stored remark type values: "0" for a remark on the whole invoice and "1" for a remark
 * on each line.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 备注规则(bdm_remark)
 */
public class RemarkSettingConstant {

    /**
     * 备注类型(remarktype)：发票备注、行备注
     */
    public enum RemarkType {
        INVOICE_REMARK("0"),
        LINE_REMARK("1");

        private final String value;

        RemarkType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
