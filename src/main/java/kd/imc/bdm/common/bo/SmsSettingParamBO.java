/*
 * Holds the connection settings for an SMS gateway: a settable base address and account, plus four
 * fixed relative request paths for adding signatures and templates (modules) and for querying
 * their approval.
 */
package kd.imc.bdm.common.bo;

import java.io.Serializable;

/**
 * 短信网关参数
 */
public class SmsSettingParamBO implements Serializable {
    private String url;
    private String account;
    /**
     * The relative paths have no leading slash and no setters, so every instance keeps these
     * defaults.
     */
    private String smsSignatureAdd = "signature/add";
    private String smsModuleAdd = "module/add";
    private String smsSignatureApproveGets = "signature/approve/gets";
    private String smsModuleApproveGets = "module/approve/gets";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getSmsSignatureAdd() {
        return smsSignatureAdd;
    }

    public String getSmsModuleAdd() {
        return smsModuleAdd;
    }

    public String getSmsSignatureApproveGets() {
        return smsSignatureApproveGets;
    }

    public String getSmsModuleApproveGets() {
        return smsModuleApproveGets;
    }
}
