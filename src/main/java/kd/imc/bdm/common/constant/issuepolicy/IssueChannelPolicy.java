/*
 * Defines the issue channel policy rules. Each rule pairs its code, which is also the rule-name
 * drop-down value, with a mark naming what it routes on: organization default, buyer tax number or
 * invoice type.
 */
package kd.imc.bdm.common.constant.issuepolicy;

/**
 * 开票渠道策略
 */
public class IssueChannelPolicy {

    /**
     * 策略规则：规则编码(即规则名称下拉的值)与规则标识
     */
    public enum policyRule {
        RULE001("RULE001", "org_default_channel"),
        RULE002("RULE002", "buyer_taxno_channel"),
        RULE003("RULE003", "invoice_type_channel");

        private final String rulenumber;
        private final String rulemark;

        policyRule(String rulenumber, String rulemark) {
            this.rulenumber = rulenumber;
            this.rulemark = rulemark;
        }

        public String getRulenumber() {
            return rulenumber;
        }

        public String getRulemark() {
            return rulemark;
        }
    }
}
