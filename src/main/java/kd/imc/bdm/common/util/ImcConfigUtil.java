package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数配置(invsm_param_configuration)读取
 */
public class ImcConfigUtil {

    public static String getValue(String configType, String configKey) {
        DynamicObject config = QueryServiceHelper.queryOne("invsm_param_configuration", "config_value",
                new QFilter("config_type", "=", configType).and("config_key", "=", configKey).toArray());
        return config == null ? null : config.getString("config_value");
    }
}
