/*
 * Serializable bean carrying one scan-to-invoice setting: text fields for identity, device, goods
 * and tax rate, a BigDecimal price, and Boolean display and required flags. Every property is a
 * private field with a getter and setter that do no checks, so any value, null included, is stored
 * as given and read back unchanged.
 */
package kd.imc.bdm.formplugin.issuesetting.scan;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 同步到移动端服务(IMAC)的扫码开票设置，属性名与扫码开票设置的字段一致
 */
public class ScanQrkeyVo implements Serializable {

    /**
     * 编号
     */
    private String number;

    /**
     * 发票种类(逗号分隔)
     */
    private String invoicetype;

    /**
     * 设备编号
     */
    private String eqinfono;

    /**
     * 税号
     */
    private String eqinfotaxno;

    /**
     * 商品名称
     */
    private String goodsname;

    /**
     * 商品编码
     */
    private String goodscode;

    /**
     * 单价
     */
    private BigDecimal price;

    /**
     * 税率
     */
    private String taxrate;

    /**
     * 默认开票项
     */
    private Boolean defaultgoods;

    /**
     * 扫码类型
     */
    private String scantype;

    /**
     * 二维码有效期
     */
    private String qrcodevalidity;

    /**
     * 业务系统编码
     */
    private String systemcode;

    /**
     * 显示手机
     */
    private Boolean phonedisplayflag;

    /**
     * 手机必填
     */
    private Boolean phonerequiredflag;

    /**
     * 显示邮箱
     */
    private Boolean emaildisplayflag;

    /**
     * 邮箱必填
     */
    private Boolean emailrequiredflag;

    /**
     * 显示备注
     */
    private Boolean remarkdisplayflag;

    /**
     * 备注提示
     */
    private String remarktips;

    /**
     * 购方信息可改
     */
    private Boolean buyerinfoabled;

    /**
     * The class overrides neither equals nor hashCode, so beans with equal values are distinct
     * keys in hash collections.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Several invoice kinds travel as one comma-separated string, and splitting is left to the
     * reader.
     */
    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getEqinfono() {
        return eqinfono;
    }

    public void setEqinfono(String eqinfono) {
        this.eqinfono = eqinfono;
    }

    /**
     * Device number and tax number are separate fields and are not checked against each other.
     */
    public String getEqinfotaxno() {
        return eqinfotaxno;
    }

    public void setEqinfotaxno(String eqinfotaxno) {
        this.eqinfotaxno = eqinfotaxno;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    /**
     * Goods code and name are independent strings, and the bean keeps no link between them.
     */
    public String getGoodscode() {
        return goodscode;
    }

    public void setGoodscode(String goodscode) {
        this.goodscode = goodscode;
    }

    /**
     * Price keeps the scale it was set with. BigDecimal.equals treats 1.0 and 1.00 as different.
     */
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /**
     * Tax rate is text, so no numeric formatting or rounding happens here.
     */
    public String getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(String taxrate) {
        this.taxrate = taxrate;
    }

    /**
     * Boolean wrappers return null when never set, and unboxing such a value into boolean throws
     * NullPointerException.
     */
    public Boolean getDefaultgoods() {
        return defaultgoods;
    }

    public void setDefaultgoods(Boolean defaultgoods) {
        this.defaultgoods = defaultgoods;
    }

    public String getScantype() {
        return scantype;
    }

    public void setScantype(String scantype) {
        this.scantype = scantype;
    }

    /**
     * Validity is kept as text with no unit or range check.
     */
    public String getQrcodevalidity() {
        return qrcodevalidity;
    }

    public void setQrcodevalidity(String qrcodevalidity) {
        this.qrcodevalidity = qrcodevalidity;
    }

    /**
     * System code is plain text passed through unchanged.
     */
    public String getSystemcode() {
        return systemcode;
    }

    public void setSystemcode(String systemcode) {
        this.systemcode = systemcode;
    }

    /**
     * Each display flag and its required flag are set separately, and no rule here links them.
     */
    public Boolean getPhonedisplayflag() {
        return phonedisplayflag;
    }

    public void setPhonedisplayflag(Boolean phonedisplayflag) {
        this.phonedisplayflag = phonedisplayflag;
    }

    public Boolean getPhonerequiredflag() {
        return phonerequiredflag;
    }

    public void setPhonerequiredflag(Boolean phonerequiredflag) {
        this.phonerequiredflag = phonerequiredflag;
    }

    public Boolean getEmaildisplayflag() {
        return emaildisplayflag;
    }

    public void setEmaildisplayflag(Boolean emaildisplayflag) {
        this.emaildisplayflag = emaildisplayflag;
    }

    public Boolean getEmailrequiredflag() {
        return emailrequiredflag;
    }

    public void setEmailrequiredflag(Boolean emailrequiredflag) {
        this.emailrequiredflag = emailrequiredflag;
    }

    public Boolean getRemarkdisplayflag() {
        return remarkdisplayflag;
    }

    public void setRemarkdisplayflag(Boolean remarkdisplayflag) {
        this.remarkdisplayflag = remarkdisplayflag;
    }

    /**
     * Remark tips are free text, stored as given.
     */
    public String getRemarktips() {
        return remarktips;
    }

    public void setRemarktips(String remarktips) {
        this.remarktips = remarktips;
    }

    /**
     * As with the other flags, null here is distinct from false.
     */
    public Boolean getBuyerinfoabled() {
        return buyerinfoabled;
    }

    public void setBuyerinfoabled(Boolean buyerinfoabled) {
        this.buyerinfoabled = buyerinfoabled;
    }
}
