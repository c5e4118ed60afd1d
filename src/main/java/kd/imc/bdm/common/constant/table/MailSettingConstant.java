/*
 * Groups the stored string values of three mail setting options: template style, which mailbox
 * sends invoices, and enabled status.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 邮箱设置(bdm_mail)常量
 */
public class MailSettingConstant {

    /**
     * 邮件模板：0 默认样式，1 自定义样式
     */
    public enum MailTempOption {
        DEFAULT_STYLE("0"),
        CUSTOM_STYLE("1");

        private final String value;

        MailTempOption(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 发票发送邮箱：0 系统邮箱，1 自定义邮箱
     */
    public enum SendInvoiceOption {
        SYSTEM_MAIL("0"),
        CUSTOM_MAIL("1");

        private final String value;

        SendInvoiceOption(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 状态：1 启用，0 禁用
     */
    public enum Status {
        /**
         * In the other two options the first constant is "0", but here the first constant, ENABLE,
         * is "1", so never map these values by ordinal.
         */
        ENABLE("1"),
        DISABLE("0");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
