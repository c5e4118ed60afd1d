/*
 * Maps each buyer kind to the single-digit code stored in the buyer type field; compare using
 * getTypeCode, not the constant name.
 */
package kd.imc.bdm.common.constant;

/**
 * 购方类型(开票方 buyertype 的值)：企业、个人、非企业性单位
 */
public enum InvoiceBuyerTypeEnum {
    company("1"),
    person("2"),
    NO_COMPANY_PERSON("3");

    private final String typeCode;

    InvoiceBuyerTypeEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
