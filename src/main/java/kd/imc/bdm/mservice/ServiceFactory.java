/*
 * A registry looked up by name: it holds one shared DeductApiServiceImpl, created at class load
 * under DeductApiService, and any other name gives null.
 */
package kd.imc.bdm.mservice;

import java.util.HashMap;
import java.util.Map;

/**
 * 发票云基础资料微服务注册
 */
public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("DeductApiService", new DeductApiServiceImpl());
    }

    public static Object getService(String serviceName) {
        return SERVICES.get(serviceName);
    }
}
