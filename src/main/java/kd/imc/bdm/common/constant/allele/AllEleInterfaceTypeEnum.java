/*
 * Lists the digital-invoice login endpoints as request paths without a leading slash, each with a
 * Chinese label: one checks the login state, the other fetches the login result.
 */
package kd.imc.bdm.common.constant.allele;

/**
 * 数电接口
 */
public enum AllEleInterfaceTypeEnum {
    LOGIN_CHECK("allele/login/check", "登录状态校验"),
    GET_LOGIN_STATUS("allele/login/status", "获取登录结果");

    private final String requestPath;
    private final String name;

    AllEleInterfaceTypeEnum(String requestPath, String name) {
        this.requestPath = requestPath;
        this.name = name;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public String getName() {
        return name;
    }
}
