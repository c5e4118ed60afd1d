/*
 * Edits one extra title entry (bank, address, contacts, phones, emails, default flag, priority and
 * a filter over sim_original_bill) and hands it back to the form that opened it. The entry arrives
 * as the otherItem custom parameter and is copied into the model. Its saved filter string is
 * staged in SchemeHelper's local slot, and afterBindData reads it back into the filter grid.
 * Pressing btnok checks the fields in turn and stops at the first failure with a two-second tip.
 * If every check passes, it returns a new TitleOtherItem and closes the form.
 */
package kd.imc.bdm.formplugin.invoicetitle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.model.TitleOtherItem;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.RegexUtil;

/**
 * 标题其他信息插件.
 */
public class InvoiceIssueTitleOtherPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        // 初始化过滤表达式
        FilterGrid filterGrid = getView().getControl("filtergridap");
        // The filter grid offers the buyer fields plus invoice type, organisation name and
        // customer name; the same key list goes to addFields before the grid is initialised with
        // it.
        List<String> fieldKeys = SchemeHelper.getBuyerFieldKeys();
        fieldKeys.add("invoicetype");
        fieldKeys.add("orgid.name");
        fieldKeys.add("customnameid.name");
        SchemeHelper.addFields(fieldKeys);
        SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_original_bill");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // With no custom parameters the form stays blank and no filter is staged.
        if (null == customParams || customParams.isEmpty()) {
            return;
        }
        // otherItem must be a JSONObject; it is mapped onto TitleOtherItem by property name.
        TitleOtherItem itemObj = JSON.toJavaObject((JSONObject) customParams.get("otherItem"), TitleOtherItem.class);
        IDataModel model = getModel();
        model.setValue("otherid", itemObj.getId());
        model.setValue("itemopeningbank", itemObj.getOpeningBank());
        model.setValue("itemaddr", itemObj.getAddr());
        model.setValue("itemcontacts", itemObj.getContacts());
        model.setValue("itemmobilephone", itemObj.getMobilePhone());
        model.setValue("itememail", itemObj.getEmail());
        model.setValue("isdefault", itemObj.getIsDefault());
        model.setValue("priority", itemObj.getPriority());

        String filterTag = itemObj.getFilter();
        // Only a non-blank filter is staged for afterBindData to load into the grid.
        if (StringUtils.isNotBlank(filterTag)) {
            SchemeHelper.setLocal(filterTag);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 初始化过滤表达式
        FilterGrid filterGrid = getView().getControl("filtergridap");
        FilterCondition filterCondition = SchemeHelper.getFilterByLocal();
        // A null condition leaves the grid as initialised in beforeBindData.
        if (filterCondition != null) {
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();
        if (control.getKey().equals("btnok")) {
            Object openingBank = getModel().getValue("itemopeningbank");
            // Both text limits are 100 as counted by GBKUtils.getGBKLength. By the tip's rule a
            // Chinese character counts as two, so 50 Chinese characters reach the limit without
            // exceeding it.
            if (GBKUtils.getGBKLength(openingBank.toString()) > 100) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "请按要求填写\"开户银行及账号\"。开户银行及账号字符长度不能超过100,一个中文算两个字符。",
                    "InvoiceIssueTitleOtherPlugin_0", "imc-bdm-formplugin", new Object[0]), 2000);
                return;
            }
            Object addr = getModel().getValue("itemaddr");
            if (GBKUtils.getGBKLength(addr.toString()) > 100) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "请按要求填写\"地址电话\"。地址电话字符长度不能超过100,一个中文算两个字符。",
                    "InvoiceIssueTitleOtherPlugin_1", "imc-bdm-formplugin", new Object[0]), 2000);
                return;
            }
            String mobilePhone = getModel().getValue("itemmobilephone").toString();
            String email = getModel().getValue("itememail").toString();
            // Up to three numbers separated by semicolons are allowed. "a;b;c;d" splits into four
            // parts and is rejected, while String.split drops trailing empty parts, so "a;b;c;"
            // still counts as three.
            String[] mobilePhones = mobilePhone.split(";");
            if (mobilePhones.length > 3) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请按要求填写\"联系手机\"。最多可填写3个手机号。",
                        "InvoiceIssueTitleOtherPlugin_2", "imc-bdm-formplugin", new Object[0]),
                    2000);
                return;
            }
            for (int i = 0; i < mobilePhones.length; i++) {
                // An empty field splits into one empty part, so the whole-field blank check skips
                // the format test there; an empty part between semicolons in a non-blank field is
                // still tested.
                if (StringUtils.isNotBlank(mobilePhone) && !RegexUtil.isMobile(mobilePhones[i])) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "请按要求填写\"联系手机\"。联系手机输入不正确。",
                        "InvoiceIssueTitleOtherPlugin_3", "imc-bdm-formplugin", new Object[0]),
                        2000);
                    return;
                }
            }
            // Emails follow the same three-part limit and blank handling as the phones.
            String[] emails = email.split(";");
            if (emails.length > 3) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请按要求填写\"公司邮箱\"。最多可填写3个邮箱。",
                        "InvoiceIssueTitleOtherPlugin_4", "imc-bdm-formplugin", new Object[0]),
                    2000);
                return;
            }
            for (int i = 0; i < emails.length; i++) {
                if (StringUtils.isNotBlank(email) && !RegexUtil.isEmail(emails[i])) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "请按要求填写\"公司邮箱\"。公司邮箱输入不正确。",
                        "InvoiceIssueTitleOtherPlugin_5", "imc-bdm-formplugin", new Object[0]),
                        2000);
                    return;
                }
            }
            // 校验都通过了,返回父窗口
            Object otherId = getModel().getValue("otherid");
            FilterGrid filterGrid = getView().getControl("filtergridap");
            // An existing otherid is kept, and a blank one gets a fresh Uuid16 value, so a new
            // entry leaves with an id. Priority must be numeric because it is parsed with
            // Integer.parseInt.
            TitleOtherItem titleOtherItem = new TitleOtherItem(openingBank, addr,
                getModel().getValue("itemcontacts"), mobilePhone, email,
                (Boolean) getModel().getValue("isdefault"),
                Integer.parseInt(getModel().getValue("priority").toString()),
                SchemeHelper.getFilterStr(filterGrid),
                StringUtils.isNotBlank(otherId) ? otherId : Uuid16.create().toString());
            String operate = (String) this.getView().getFormShowParameter().getCustomParam("operate");
            // The operation defaults to "new" when the opener passed none; row is the opener's row
            // index and stays null if it was not passed.
            titleOtherItem.setOperate(StringUtils.isNotBlank(operate) ? operate : "new");
            titleOtherItem.setSelectRow((Integer) this.getView().getFormShowParameter().getCustomParam("row"));
            this.getView().returnDataToParent(titleOtherItem);
            this.getView().close();
        }
    }
}
