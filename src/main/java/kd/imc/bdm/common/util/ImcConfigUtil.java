/*
 * Reads one configuration value by type and key from the parameter configuration entity, with an
 * enum-driven overload that falls back to the enum's default.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

/**
 * 参数配置(invsm_param_configuration)读取
 */
public class ImcConfigUtil {

    /**
     * Returns null when no row matches the type and key pair; only config_value is read.
     */
    public static String getValue(String configType, String configKey) {
        DynamicObject config = QueryServiceHelper.queryOne("invsm_param_configuration", "config_value",
                new QFilter("config_type", "=", configType).and("config_key", "=", configKey).toArray());
        return config == null ? null : config.getString("config_value");
    }

    /**
     * 参数值，未配置时为默认值
     */
    public static String getValue(CacheKeyEnum cacheKey) {
        String value = getValue(cacheKey.getConfigType(), cacheKey.getConfigKey());
        // Only a missing row falls back to the default. A row holding a blank value is returned as
        // stored.
        return value == null ? cacheKey.getDefaultValue() : value;
    }
}
