/*
 * Holds a tenant's authorization credentials (client id, client secret, encryption key and tenant
 * number), which AllEleAuthHelper stores as JSON in parameter configuration and copies onto each
 * digital-invoice account.
 */
package kd.imc.bdm.common.dto.allele;

import java.io.Serializable;

/**
 * 租户授权信息
 */
public class TenantAuthDTO implements Serializable {
    private String clientId;
    private String clientSecret;
    /**
     * Written to accounts under the field name encryptkey, while the JSON form uses the property
     * name encKey.
     */
    private String encKey;
    private String tenantNo;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getEncKey() {
        return encKey;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public void setTenantNo(String tenantNo) {
        this.tenantNo = tenantNo;
    }
}
