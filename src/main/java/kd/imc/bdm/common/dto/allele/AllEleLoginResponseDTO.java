/*
 * Holds the result of a digital-invoice login query: whether further authorization is needed, the
 * tax bureau account type, the login type, the long-link name and a web address for logging in.
 */
package kd.imc.bdm.common.dto.allele;

import java.io.Serializable;

/**
 * 数电登录结果
 */
public class AllEleLoginResponseDTO implements Serializable {
    /**
     * The boxed types stay null when a value is not set, so check needAuth and etaxAccountType for
     * null before unboxing.
     */
    private Boolean needAuth;
    /**
     * 电子税务局账号类型，-1 表示未登录
     */
    private Integer etaxAccountType;
    private String loginType;
    private String longLinkName;
    private String loginWebUrl;

    public Boolean getNeedAuth() {
        return needAuth;
    }

    public void setNeedAuth(Boolean needAuth) {
        this.needAuth = needAuth;
    }

    public Integer getEtaxAccountType() {
        return etaxAccountType;
    }

    public void setEtaxAccountType(Integer etaxAccountType) {
        this.etaxAccountType = etaxAccountType;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getLongLinkName() {
        return longLinkName;
    }

    public void setLongLinkName(String longLinkName) {
        this.longLinkName = longLinkName;
    }

    public String getLoginWebUrl() {
        return loginWebUrl;
    }

    public void setLoginWebUrl(String loginWebUrl) {
        this.loginWebUrl = loginWebUrl;
    }
}
