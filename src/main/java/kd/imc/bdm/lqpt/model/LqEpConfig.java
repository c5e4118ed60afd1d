/*
 * Holds one enterprise's platform setting: its tax number and the base URL that requests for it
 * are posted to.
 */
package kd.imc.bdm.lqpt.model;

import java.io.Serializable;

/**
 * 企业的乐企配置
 */
public class LqEpConfig implements Serializable {
    private String taxNo;
    private String baseUrl;

    public LqEpConfig(String taxNo, String baseUrl) {
        this.taxNo = taxNo;
        this.baseUrl = baseUrl;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
