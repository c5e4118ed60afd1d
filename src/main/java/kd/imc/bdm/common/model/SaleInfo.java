/*
 * Holds only the seller's tax number.
 */
package kd.imc.bdm.common.model;

/**
 * 销方(开票企业)信息
 */
public class SaleInfo {
    private String saleTaxNo;

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }
}
