/*
 * Names the parameter configuration entries this module reads. Each entry is a configuration type
 * and key with a default value.
 */
package kd.imc.bdm.common.enums;

/**
 * 参数配置(invsm_param_configuration)的类型与键
 */
public enum CacheKeyEnum {
    /**
     * 电票生单排程：值等于类型时启用
     */
    ELE_SCHEDULE_CONFIG("ele_schedule_config", "enable", ""),
    /**
     * 引入组织时左树按层级懒加载：值为 1 时开启
     */
    BDM_ORG_LAZYLOAD("bdm_org", "lazyload", "0"),
    /**
     * 发票类型管理过滤方案额外可选的原始单据字段(逗号分隔)
     */
    BDM_INVOICE_TYPE_MANAGE_FIELD("bdm_invoice_type_manage", "filter_fields", ""),
    /**
     * 备注规则启动条件中不提供的原始单据字段(逗号分隔)
     */
    BDM_FILTER_CONFIG_REMARK("bdm_remark", "filter_exclude_fields", ""),
    /**
     * 合并规则额外可选的单据头、单据明细字段，匹配配置额外可选的单据头、红字确认单明细字段(逗号分隔)
     */
    BDM_MERGE_BILL_HEAD_FIELD("bdm_merge_rule_strategy", "bill_head_fields", ""),
    /**
     * Merge and match entries reuse key names; bill_head_fields appears under two types, so an
     * entry is identified only by its type and key together.
     */
    BDM_MERGE_BILL_DETAIL_FIELD("bdm_merge_rule_strategy", "bill_detail_fields", ""),
    BDM_MATCH_BILL_HEAD_FIELD("bdm_match_config", "bill_head_fields", ""),
    BDM_MATCH_RED_CONFIRM_DETAIL_FIELD("bdm_match_config", "red_confirm_detail_fields", ""),
    /**
     * 发票预警服务的许可分组
     */
    IREW_INVOICE_PERMISSION_AUTH_GROUP_ID("irew_invoice_permission", "auth_group_id", "1003");

    private final String configType;
    private final String configKey;
    /**
     * The fallback value: empty for the field-list entries means no extra fields, and "0" for
     * organization lazy loading keeps it off, since only 1 turns it on.
     */
    private final String defaultValue;

    CacheKeyEnum(String configType, String configKey, String defaultValue) {
        this.configType = configType;
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }
}
