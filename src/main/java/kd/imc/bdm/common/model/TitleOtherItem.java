/*
 * Holds one row of a title's extra contact details. Fastjson serializes most fields under the item
 * field names given in the annotations, while priority, operate and selectRow keep their Java
 * property names. The full constructor takes raw values from a data row and turns most of them
 * into strings. The no-arg constructor and the setters let JSON be read back into an instance.
 */
package kd.imc.bdm.common.model;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 开票方其他信息(一行地址、开户行与联系方式)；JSON 字段名与开票方分录 items 的字段一致
 */
public class TitleOtherItem implements Serializable {

    @JSONField(name = "otherid")
    private String id;
    @JSONField(name = "itemopeningbank")
    private String openingBank;
    @JSONField(name = "itemaddr")
    private String addr;
    @JSONField(name = "itemcontacts")
    private String contacts;
    @JSONField(name = "itemmobilephone")
    private String mobilePhone;
    @JSONField(name = "itememail")
    private String email;
    @JSONField(name = "isdefault")
    private boolean isDefault;
    private int priority;
    @JSONField(name = "filter_tag")
    private String filter;
    private String operate;
    private Integer selectRow;

    public TitleOtherItem() {
    }

    /**
     * Bank, address, contacts and id may be any object and are stored through toString; null stays
     * null, and a null isDefault becomes false.
     */
    public TitleOtherItem(Object openingBank, Object addr, Object contacts, String mobilePhone, String email,
                          Boolean isDefault, int priority, String filter, Object id) {
        this.openingBank = toStr(openingBank);
        this.addr = toStr(addr);
        this.contacts = toStr(contacts);
        this.mobilePhone = mobilePhone;
        this.email = email;
        this.isDefault = Boolean.TRUE.equals(isDefault);
        this.priority = priority;
        this.filter = filter;
        this.id = toStr(id);
    }

    /**
     * E.g. a Long 42 becomes the text 42, and null is kept as null rather than the text null.
     */
    private static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOpeningBank() {
        return openingBank;
    }

    public void setOpeningBank(String openingBank) {
        this.openingBank = openingBank;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Integer getSelectRow() {
        return selectRow;
    }

    public void setSelectRow(Integer selectRow) {
        this.selectRow = selectRow;
    }
}
