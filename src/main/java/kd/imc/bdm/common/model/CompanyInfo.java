/*
 * One company as returned by the company query; JSON.parseArray fills it by the property names
 * name and taxNo.
 */
package kd.imc.bdm.common.model;

import java.io.Serializable;

/**
 * 企业工商信息
 */
public class CompanyInfo implements Serializable {
    private String name;
    private String taxNo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }
}
