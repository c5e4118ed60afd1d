/*
 * Mutable request body for a digital-invoice login call (request path, account, authorization
 * check flag, operation type and long-link name), filled through setters before it is sent.
 */
package kd.imc.bdm.common.dto.allele;

import java.io.Serializable;

/**
 * 数电登录请求
 */
public class AllEleLoginRequestDTO implements Serializable {
    private String request_path;
    private String account;
    /**
     * A boxed Boolean, so it stays null when unset instead of defaulting to false.
     */
    private Boolean checkAuth;
    /**
     * 1 出项(开票)，2 进项(收票)
     */
    private String operationType;
    private String longLinkName;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Boolean getCheckAuth() {
        return checkAuth;
    }

    public void setCheckAuth(Boolean checkAuth) {
        this.checkAuth = checkAuth;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getLongLinkName() {
        return longLinkName;
    }

    public void setLongLinkName(String longLinkName) {
        this.longLinkName = longLinkName;
    }
}
