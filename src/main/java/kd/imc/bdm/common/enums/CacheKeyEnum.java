package kd.imc.bdm.common.enums;

/**
 * 参数配置(invsm_param_configuration)的类型与键
 */
public enum CacheKeyEnum {
    /**
     * 电票生单排程：值等于类型时启用
     */
    ELE_SCHEDULE_CONFIG("ele_schedule_config", "enable");

    private final String configType;
    private final String configKey;

    CacheKeyEnum(String configType, String configKey) {
        this.configType = configType;
        this.configKey = configKey;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }
}
