/*
 * Backs a tab of invoicing settings for the current organization. Each section loads its stored
 * record into the form model when the form is created, then shows a read-only summary label.
 * Toolbar items switch a section between its summary and edit panels, or save the section's model
 * values back to its record. Most records are keyed by the current org id. The short-message
 * switch uses a single shared record with id 1, and enterprise rows are limited by the user's
 * enterprise permissions. Dialog and tab results come back through closedCallBack, matched by
 * action id, with the selected grid row passed through the page cache.
 */
package kd.imc.bdm.formplugin.issuesetting;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.helper.FieldSelectHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.issuesetting.control.HSAmountConfigControl;

/**
 * 开票设置插件
 */

public class InvoiceSettingTabPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

    /**
     * Used only when the short-message permission save fails inside its transaction, so the cause
     * is logged while the user sees a generic error.
     */
    private static final Log LOGGER = LogFactory.getLog(InvoiceSettingTabPlugin.class);

    /**
     * Serves as both the form model key and the property name on the title-setting record, so the
     * two must keep the same name.
     */
    public static final String IS_COMPLETE = "iscomplete";

    /**
     * Prefix of the cache key for goods-info settings; invItemConfigSave removes this prefix plus
     * the org id so later readers reload the saved values.
     */
    public static final String GOODSINFO_COMPLETION = "GOODSINFO_COMPLETION";

    /**
     * Runs the org check from OrgHelper before the form opens; what that check allows or rejects
     * is decided there.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        OrgHelper.checkOrgIsImport(e);
    }

    /**
     * Registers click handling for every toolbar whose items itemClick dispatches on, and F7
     * filtering for the enterprise column of the message entry, so beforeF7Select sees that field.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("inv_item_setting_tool",
                "invtitlesettingtool",
                "batch_issue_toolbarap");
        this.addItemClickListeners("msgauthtool");

        BasedataEdit edit = this.getView().getControl("epinfo");
        edit.addBeforeF7SelectListener(this);
        this.addItemClickListeners("taxtool","advcontoolbarap1","pdfdownloadnametool","advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "goodsinforulesave":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);
                invItemConfigSave();
                break;
            case "batchrulesave":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);
                issueInvSettingSave();
                break;
            case "invtitlesettingsave":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);
                invTitleSettingSaveOrUpdate();
                break;
            // The three cancel keys share one handler, because flexShowOrHidden derives every
            // control key by stripping the "cancel" suffix.
            case "invtitlesettingcancel":
            case "goodsinforulecancel":
            case "batchrulecancel":
                flexShowOrHidden(key, false);
                break;
            // The three edit keys share one handler in the same way, with the "edit" suffix
            // stripped to get the section prefix.
            case "invtitlesettingedit":
            case "goodsinforuleedit":
            case "batchruleedit":
                flexShowOrHidden(key, true);
                break;
            case "sendepinfoadd":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_NEW);
                this.getModel().createNewEntryRow("sendepinfo");
                break;
            // Only rows selected in the grid are removed from the model here; the stored
            // enterprise rows change only when msgsave rebuilds them.
            case "sendepinfodel":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_DELETE);
                deleteEntryRows("sendepinfo");
                break;
            case "msgsave":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);
                msgSendAuthSettingSave();
                break;
            case "settingsave":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);
                checkPhoneAndEmailSave();
                break;
            case "btn_field_set":
                //设置命名字段
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);
                setPDFName();
                break;
            case "btn_field_save":
                //保存命名字段
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);
                savePDFName();
                break;
            case "splitamountsave":
                // 保存含税金额拆分工具栏
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);
                // Saving, adding and deleting rows of the tax-inclusive amount split entry are
                // handled in HSAmountConfigControl, which receives this plugin and its view.
                HSAmountConfigControl.handleItemClickSplitAmountSave(this, this.getView());
                break;
            case "amountconfigaddrow":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_NEW);
                HSAmountConfigControl.addRow(this);
                break;
            case "amountconfigdeleterow":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_DELETE);
                // 删除行
                HSAmountConfigControl.deleteRow(this);
                break;
            default:
                break;
        }
    }

    /**
     * Saves the push-setting choice for the current org. It updates the org's existing setting
     * record, or creates one when loadSetting finds none, and stops with a tip when nothing is
     * chosen.
     */
    private void checkPhoneAndEmailSave() {
        long orgId = RequestContext.get().getOrgId();
        DynamicObject setting = loadSetting();
        if (null == setting) {
            setting = BusinessDataServiceHelper.newDynamicObject("bdm_msg_auth_setting");
        }
        Object checkphone = this.getModel().getValue("checkphone");
        // A blank choice returns before anything is saved, so an empty value never overwrites the
        // stored one.
        if (StringUtils.isBlank(checkphone)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择推送设置！", "InvoiceSettingTabPlugin_0", "imc-bdm-formplugin"), 2000);
            return;
        }
        setting.set("checkphone", checkphone);
        setting.set("orgId", orgId);
        SaveServiceHelper.save(new DynamicObject[]{setting});
        // 在缓存中删除短信推送设置
        MsgAuthSettingCacheHelper.deleteCacheByOry(orgId);
        this.getView().invokeOperation("refresh");
        this.getView().showSuccessNotification(ResManager.loadKDString("保存电票推送设置成功！", "InvoiceSettingTabPlugin_1", "imc-bdm-formplugin"), 2000);
    }

    /**
     * Looks up the message setting record whose orgid equals the current org, loading all its
     * properties; it returns null when the org has none yet.
     */
    private DynamicObject loadSetting() {
        long orgId = RequestContext.get().getOrgId();
        QFilter filter = new QFilter("orgid", QCP.equals, orgId);
        return BusinessDataServiceHelper.loadSingle("bdm_msg_auth_setting", PropertieUtil.getAllPropertiesSplitByComma("bdm_msg_auth_setting"), filter.toArray());
    }

    /**
     * Copies the stored push choice into the form only when a record exists; otherwise the form
     * keeps its default value.
     */
    private void initCheckPhoneAndEmail() {
        DynamicObject setting = loadSetting();
        if (Objects.nonNull(setting)) {
            this.getModel().setValue("checkphone", setting.get("checkphone"));
        }
    }

    /**
     * Saves the invoice title settings. The hidden field inv_title_setting_ids holds the id that
     * initInvTitleSetting loaded. A blank id creates a new record; a non-blank id must parse as a
     * long, or Long.valueOf throws.
     */
    private void invTitleSettingSaveOrUpdate() {
        Object pk = this.getModel().getValue("inv_title_setting_ids");
        DynamicObject obj;
        if (StringUtils.isBlank(pk)) {
            obj = BusinessDataServiceHelper.newDynamicObject("bdm_inv_title_setting");
        } else {
            QFilter filter = new QFilter("id", QCP.equals, Long.valueOf(String.valueOf(pk)));
            obj = BusinessDataServiceHelper.loadSingle("bdm_inv_title_setting", PropertieUtil.getAllPropertiesSplitByComma("bdm_inv_title_setting", true), filter.toArray());
            // If the record with the remembered id is gone, the user is told to refresh and
            // nothing is saved, rather than writing a record with a stale id.
            if (obj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已更新,请刷新页面重试。", "InvoiceSettingTabPlugin_2", "imc-bdm-formplugin"));
                return;
            }
            obj.set("id", pk);
        }
        obj.set("single_invoice", this.getModel().getValue("single_inv"));
        obj.set("batch_invoice", this.getModel().getValue("batch_inv"));
        obj.set("api_invoice", this.getModel().getValue("api_inv"));
        obj.set("split_merge_invoice", this.getModel().getValue("split_merge_inv"));
        obj.set("scan_invoice", this.getModel().getValue("scan_inv"));
        obj.set("org", RequestContext.get().getOrgId());
        obj.set("tit_mapp_bill_push", this.getModel().getValue("tit_mapp_bill_push"));
        obj.set("tit_mapp_bill_import", this.getModel().getValue("tit_mapp_bill_import"));
        obj.set("forcemapping", this.getModel().getValue("forcemapping"));
        obj.set("iscomplete", this.getModel().getValue("iscomplete"));
        ImcSaveServiceHelper.save(obj);
        // The org's title settings are cached under this key; removing it makes later readers
        // reload what was just saved.
        CacheHelper.remove("INV_TITLE_SETTING_" + RequestContext.get().getOrgId());
        // Refreshing the form re-runs the init methods, so the summary labels show the saved
        // values.
        this.getView().invokeOperation("refresh");
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "InvoiceSettingTabPlugin_3", "imc-bdm-formplugin"));
    }

    /**
     * Saves the PDF download naming for the current org. An empty field list is passed to the
     * first load only to test whether a record exists. The record is then reloaded by primary key
     * so all properties are present before editing. A new record gets creator data; an existing
     * one gets modifier data.
     */
    private void savePDFName() {
        DynamicObject obj;
        QFilter qfilter = new QFilter("org", QCP.equals, RequestContext.get().getOrgId());
        obj = BusinessDataServiceHelper.loadSingle("bdm_pdf_download_rename", "", qfilter.toArray());
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject("bdm_pdf_download_rename");
            obj.set("creater", RequestContext.get().getUserId());
            obj.set("createdate", new Date());
            obj.set("org", RequestContext.get().getOrgId());
        } else {
            obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "bdm_pdf_download_rename");
            obj.set("modifier", RequestContext.get().getUserId());
            obj.set("modifydate", new Date());
        }
        // nowinvoicepdfname holds the comma-separated list of chosen field keys and
        // invoicepdfseparator the joining text; both come from the form model.
        obj.set("nowinvoicepdfname", this.getModel().getValue("nowinvoicepdfname"));
        obj.set("invoicepdfseparator", this.getModel().getValue("invoicepdfseparator"));
        SaveServiceHelper.save(new DynamicObject[]{obj});
        this.getView().showSuccessNotification(ResManager.loadKDString("PDF下载命名保存成功", "InvoiceSettingTabPlugin_4", "imc-bdm-formplugin"), 3000);
        this.getView().invokeOperation("refresh");
    }

    /**
     * Opens the field-picker dialog, passing the current comma-separated selection and the invoice
     * field map serialized by fastjson. The picked list returns in closedCallBack under action
     * pdfNameCallBack.
     */
    private void setPDFName() {
        Map<String, Object> map = new HashMap<>(2);
        map.put("filename", this.getModel().getValue("nowinvoicepdfname"));
        map.put("filedMap", JSON.toJSONString(FieldSelectHelper.getInvoiceFieldMap()));
        String caption = ResManager.loadKDString("发票命名字段选择", "InvoiceSettingTabPlugin_18", "imc-bdm-formplugin");
        ViewUtil.openDialog(this, caption, map, "bdm_mail_field_setting", "pdfNameCallBack");
    }

    /**
     * 短信权限控制保存
     */
    private void msgSendAuthSettingSave() {
        // Reads the switch with an unchecked cast to primitive boolean, so the model must hold a
        // non-null Boolean for this field.
        boolean sendMsgFlag = (boolean) this.getModel().getValue("msgswitch");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sendepinfo");
        List<DynamicObject> newMsgSettingList = Lists.newArrayListWithCapacity(entryEntity.size());
        // Only entry rows whose enterprise has a non-blank number become new setting records; rows
        // without an enterprise are dropped silently.
        for (DynamicObject entry : entryEntity) {
            if (null != entry && null != entry.getDynamicObject("epinfo")
                    && StringUtils.isNotBlank(entry.getDynamicObject("epinfo").get("number") + "")) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bdm_send_epinfo_setting");
                obj.set("epinfo", entry.getDynamicObject("epinfo"));
                obj.set("filetype", entry.getString("filetype"));
                newMsgSettingList.add(obj);
            }
        }
        // With the switch on, at least one enterprise is required; with it off, an empty list is
        // accepted and simply clears the user's permitted rows.
        if (sendMsgFlag && newMsgSettingList.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("短信推送服务参数已开启，请选择需要使用短信推送服务的企业。", "InvoiceSettingTabPlugin_6", "imc-bdm-formplugin"), 2000);
            return;
        }
        // The switch save, the delete and the re-insert share one transaction, so a failure in any
        // step rolls all of them back.
        try (TXHandle tx = TX.required()) {
            try {
                // The switch lives in a single record with id 1 rather than one per org, so this
                // setting is global.
                QFilter filter = new QFilter("id", QCP.equals, 1);
                DynamicObject obj = BusinessDataServiceHelper.loadSingle("bdm_msg_auth_setting", PropertieUtil.getAllPropertiesSplitByComma("bdm_msg_auth_setting"), filter.toArray());
                if (null == obj) {
                    obj = BusinessDataServiceHelper.newDynamicObject("bdm_msg_auth_setting");
                }
                obj.set("id", 1);
                obj.set("msgswitch", sendMsgFlag);
                SaveServiceHelper.save(new DynamicObject[]{obj});
                CacheHelper.remove("sendMsgFlag");

                // Only rows for enterprises the user is permitted on are deleted, using the same
                // filter as initMsgSendAuthSetting. Rows for other enterprises survive, while the
                // user's own rows are replaced by the grid contents.
                DeleteServiceHelper.delete("bdm_send_epinfo_setting", getUserHasPermEpInfoFilter());
                ImcSaveServiceHelper.save(newMsgSettingList);
                // 在缓存中删除短信推送企业设置
                CacheHelper.removeAllSetValues("msgAuthEpInfo");
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("保存短信推送权限控制成功！", "InvoiceSettingTabPlugin_7", "imc-bdm-formplugin"), 2000);
            } catch (Throwable throwable) {
                tx.markRollback();
                LOGGER.error("短信权限控制保存失败！", throwable);
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败,系统异常,请重试！", "InvoiceSettingTabPlugin_9", "imc-bdm-formplugin"));
            }
        }
    }

    /**
     * Saves the batch-issue rules. It loads the org's record, or creates one, and copies the form
     * model values into it through ModelUtil.
     */
    private void issueInvSettingSave() {
        DynamicObject issueInvSetting = BusinessDataServiceHelper.loadSingle("bdm_issue_inv_setting",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_issue_inv_setting"),
                new QFilter("org", QCP.equals, RequestContext.get().getOrgId()).toArray());
        if (null == issueInvSetting) {
            issueInvSetting = BusinessDataServiceHelper.newDynamicObject("bdm_issue_inv_setting");
        }
        ModelUtil.getModelValue2DynamicObject(issueInvSetting, this);
        // org is set after the model copy, so the record always belongs to the current org
        // whatever the model holds.
        issueInvSetting.set("org", RequestContext.get().getOrgId());
        ImcSaveServiceHelper.save(issueInvSetting);
        this.getView().invokeOperation("refresh");
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "InvoiceSettingTabPlugin_3", "imc-bdm-formplugin"));
    }

    /**
     * Deletes the rows selected in the named entry grid from the model only; with no selection it
     * shows a tip and changes nothing.
     */
    private void deleteEntryRows(String iden) {
        EntryGrid entryGrid = this.getView().getControl(iden);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要删除的数据！", "InvoiceSettingTabPlugin_10", "imc-bdm-formplugin"), 3000);
            return;
        }
        getModel().deleteEntryRows(iden, rows);
    }

    /**
     * Starts each section in summary mode: edit panels and their save and cancel buttons hidden,
     * summary panels and edit buttons shown. This matches the state flexShowOrHidden produces for
     * a cancel. Each init method then fills its section and label from the stored records.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"batchrule", "goodsinforule", "invtitlesetting"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"batchruleflex", "goodsinforuleflex", "invtitlesettingflex"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"goodsinforulecancel", "goodsinforulesave", "batchrulecancel",
                 "batchrulesave", "invtitlesettingcancel", "invtitlesettingsave"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"goodsinforuleedit", "batchruleedit", "invtitlesettingedit"});
        String taxNo = TaxUtils.getCurrentOrgTaxNo();
        this.getModel().setValue("taxno", taxNo);
        initGoodsInfoSetting();
        initBatchInvoiceSetting();
        initMsgSendAuthSetting();
        initInvTitleSetting();
        initPDFRename();
        initCheckPhoneAndEmail();
        HSAmountConfigControl.initHSAmountSplit(this);
    }


    /**
     * Loads the PDF naming for the org, defaulting to the fields invoicecode and invoiceno joined
     * by "_". When the org has no record, the defaults are also saved, so later saves go through
     * the update branch of savePDFName.
     */
    private void initPDFRename() {
        QFilter qfilter = new QFilter("org", QCP.equals, RequestContext.get().getOrgId());
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bdm_pdf_download_rename", "", qfilter.toArray());
        String invPdfName = "invoicecode,invoiceno";
        String invSeparator = "_";
        if (obj != null) {
            // The first load used an empty field list, so the record is reloaded by primary key to
            // read the naming properties.
            obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "bdm_pdf_download_rename");
            invPdfName = obj.getString("nowinvoicepdfname");
            invSeparator = obj.getString("invoicepdfseparator");
        } else {
            // 保存默认值
            initPdfNameSave();
        }

        this.getModel().setValue("nowinvoicepdfname", invPdfName);
        // invoice_pdf_name is only the display text built from the field list and separator; what
        // gets persisted is nowinvoicepdfname and invoicepdfseparator.
        this.getModel().setValue("invoice_pdf_name", FieldSelectHelper.getShowFileNameBySelected(invPdfName,invSeparator));
        this.getModel().setValue("invoicepdfseparator", invSeparator);
        // 设置弹框中的值为默认值
        this.getModel().setValue("separator", invSeparator);
    }


    /**
     * Writes the default naming record for the current org. Its two values must match the defaults
     * in initPDFRename, or the form would show values that differ from what is stored.
     */
    public void initPdfNameSave() {
        DynamicObject obj;
        obj = BusinessDataServiceHelper.newDynamicObject("bdm_pdf_download_rename");
        obj.set("creater", RequestContext.get().getUserId());
        obj.set("createdate", new Date());
        obj.set("org", RequestContext.get().getOrgId());
        obj.set("nowinvoicepdfname", "invoicecode,invoiceno");
        obj.set("invoicepdfseparator","_");
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Fills the short-message section: the global switch from the record with id 1, then one entry
     * row for each enterprise setting the user is permitted to see.
     */
    private void initMsgSendAuthSetting() {
        // 初始化电票推送设置中短信推送设置
        QFilter filter = new QFilter("id", QCP.equals, 1);
        DynamicObject sendMsgAuthSetObj = QueryServiceHelper.queryOne("bdm_msg_auth_setting", "msgswitch", filter.toArray());
        if (null != sendMsgAuthSetObj) {
            this.getModel().setValue("msgswitch", sendMsgAuthSetObj.getBoolean("msgswitch"));
        }
        DynamicObject[] epinfos = BusinessDataServiceHelper.load("bdm_send_epinfo_setting", "epinfo,filetype", getUserHasPermEpInfoFilter());
        if (null != epinfos && epinfos.length > 0) {
            // Rows are created in one batch first, so that index i of the loaded array and row i
            // of the entry line up when the values are set.
            this.getModel().batchCreateNewEntryRow("sendepinfo", epinfos.length);
            for (int i = 0; i < epinfos.length; i++) {
                this.getModel().setValue("epinfo", epinfos[i].getDynamicObject("epinfo"), i);
                String fileType = epinfos[i].getString("filetype");
                // A missing file type is shown as "0", so every loaded row has a value in that
                // column.
                if(StringUtils.isEmpty(fileType)){
                    fileType = "0";
                }
                this.getModel().setValue("filetype", fileType, i);
            }
        }
    }

    /**
     * Builds the enterprise filter from the user's permissions. Users with all-org permission get
     * the always-true condition 1 = 1, which matches every row. Others are limited to epinfo ids
     * in their permitted org list. The same filter scopes both the load and the delete.
     */
    private QFilter[] getUserHasPermEpInfoFilter() {
        HasPermOrgResultImpl userHasPermEpInfo = OrgHelper.getUserHasPermEpInfo();
        QFilter qFilter;
        if (!userHasPermEpInfo.hasAllOrgPerm()) {
            qFilter = OrgHelper.getIdFilter(userHasPermEpInfo.getHasPermOrgs(), "epinfo");
        } else {
            qFilter = new QFilter("1", QCP.equals, 1);
        }
        return qFilter.toArray();
    }

    /**
     * Loads the org's title-setting record into the form and keeps its id in inv_title_setting_ids
     * for invTitleSettingSaveOrUpdate. The summary labels are refreshed even when no record
     * exists.
     */
    private void initInvTitleSetting() {
        // 初始化开票设置中发票抬头设置
        String invTitleSetFormId = "bdm_inv_title_setting";
        QFilter filter = new QFilter("org", QCP.equals, RequestContext.get().getOrgId());
        String selFields = PropertieUtil.getAllPropertiesSplitByComma(invTitleSetFormId, true);
        DynamicObject invTitleSetObj = BusinessDataServiceHelper.loadSingle(invTitleSetFormId, selFields, filter.toArray());
        if (null != invTitleSetObj) {
            this.getModel().setValue("single_inv", invTitleSetObj.get("single_invoice"));
            this.getModel().setValue("batch_inv", invTitleSetObj.get("batch_invoice"));
            this.getModel().setValue("api_inv", invTitleSetObj.get("api_invoice"));
            this.getModel().setValue("split_merge_inv", invTitleSetObj.get("split_merge_invoice"));
            this.getModel().setValue("scan_inv", invTitleSetObj.get("scan_invoice"));
            this.getModel().setValue("tit_mapp_bill_push", invTitleSetObj.get("tit_mapp_bill_push"));
            this.getModel().setValue("tit_mapp_bill_import", invTitleSetObj.get("tit_mapp_bill_import"));
            this.getModel().setValue("forcemapping", invTitleSetObj.get("forcemapping"));
            this.getModel().setValue("inv_title_setting_ids", invTitleSetObj.get("id"));
            this.getModel().setValue(IS_COMPLETE,invTitleSetObj.get(IS_COMPLETE));
        }
        setInvTitleLabel();
    }

    /**
     * Builds the title-section summary. The forcemapping field is shown only when at least one of
     * the two mapping switches is on. The switch values are unboxed directly, so each must be a
     * non-null Boolean in the model.
     */
    private void setInvTitleLabel() {
        Boolean singleInv = (Boolean) this.getModel().getValue("single_inv");
        Boolean batchInv = (Boolean) this.getModel().getValue("batch_inv");
        Boolean apiInv = (Boolean) this.getModel().getValue("api_inv");
        Boolean splitMergeInv = (Boolean) this.getModel().getValue("split_merge_inv");
        Boolean scanInv = (Boolean) this.getModel().getValue("scan_inv");
        Boolean titMappBillPush = (Boolean) this.getModel().getValue("tit_mapp_bill_push");
        Boolean titMappBillImport = (Boolean) this.getModel().getValue("tit_mapp_bill_import");

        if (titMappBillPush || titMappBillImport) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"forcemapping"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"forcemapping"});
        }
        // Each selected source adds its localized label and a full-width semicolon. For example,
        // with single and API sources on, the text is "A；B；". The substring below drops the
        // trailing separator to give "A；B".
        StringBuilder sb = new StringBuilder();
        if (singleInv) {
            sb.append(getCheckboxDisplayName("single_inv")).append('；');
        }
        if (batchInv) {
            sb.append(getCheckboxDisplayName("batch_inv")).append('；');
        }
        if (apiInv) {
            sb.append(getCheckboxDisplayName("api_inv")).append('；');
        }
        if (splitMergeInv) {
            sb.append(getCheckboxDisplayName("split_merge_inv")).append('；');
        }
        if (scanInv) {
            sb.append(getCheckboxDisplayName("scan_inv")).append('；');
        }
        StringBuilder sb1 = new StringBuilder();
        if (titMappBillPush) {
            sb1.append(getCheckboxDisplayName("tit_mapp_bill_push")).append('；');
        }
        if (titMappBillImport) {
            sb1.append(getCheckboxDisplayName("tit_mapp_bill_import")).append('；');
        }
        String tipMsg = ResManager.loadKDString("无", "InvoiceSettingTabPlugin_19", "imc-bdm-formplugin");
        Label label = this.getControl("invtitlelabeli");
        // An empty builder falls back to the localized "none" text; one label always yields at
        // least two characters, so the length check never drops a real label.
        label.setText(sb.length() > 1 ? sb.substring(0, sb.length() - 1) : tipMsg);
        Label label1 = this.getControl("invtitlelabeli1");
        label1.setText(sb1.length() > 1 ? sb1.substring(0, sb1.length() - 1) : tipMsg);
        String tipMsg2 = ResManager.loadKDString("是", "InvoiceSettingTabPlugin_20", "imc-bdm-formplugin");
        String tipMsg3 = ResManager.loadKDString("否", "InvoiceSettingTabPlugin_21", "imc-bdm-formplugin");

        // The completeness label shows yes or no; the value is unboxed, so it must not be null.
        Boolean isComplete = (Boolean) this.getModel().getValue(IS_COMPLETE);
        Label isCompleteLabel = this.getControl("iscompletelabel");
        isCompleteLabel.setText(isComplete ? tipMsg2 : tipMsg3);
    }

    /**
     * Takes a checkbox's display name in the current locale from the field's property, so summary
     * labels follow the form's own captions.
     */
    private String getCheckboxDisplayName(String key) {
        FieldEdit fieldEdit = this.getControl(key);
        LocaleString displayName = fieldEdit.getProperty().getDisplayName();

        return displayName.getLocaleValue();
    }

    /**
     * Reads the org's goods-info settings as a query result, copies them into the model through
     * ModelUtil, and keeps the id in inv_item_config_ids for invItemConfigSave.
     */
    private void initGoodsInfoSetting() {
        String selFields = PropertieUtil.getAllPropertiesSplitByComma("bdm_inv_item_setting", true);
        DynamicObject invItemSettingObj = QueryServiceHelper.queryOne("bdm_inv_item_setting", selFields,
                new QFilter("org", QCP.equals, RequestContext.get().getOrgId()).toArray());
        if (null != invItemSettingObj) {
            ModelUtil.setModelValueFromDynamicObject(invItemSettingObj, this);
            this.getModel().setValue("inv_item_config_ids", invItemSettingObj.get("id"));
        }
        setGoodsMappingLabel();
    }

    /**
     * Builds the goods-info summary labels. Mapping choices are joined with an ASCII semicolon and
     * the last one is trimmed; none selected shows "none". The other two labels show either a
     * caption or a yes or no value.
     */
    private void setGoodsMappingLabel() {
        Boolean originalBillNew = (Boolean) this.getModel().getValue("orginal_bill_new");
        Boolean originalBillImport = (Boolean) this.getModel().getValue("original_bill_import");
        StringBuilder sb = new StringBuilder();
        if (originalBillNew) {
            sb.append(getCheckboxDisplayName("orginal_bill_new")).append(';');
        }
        if (originalBillImport) {
            sb.append(getCheckboxDisplayName("original_bill_import")).append(';');
        }
        String tipMsg = ResManager.loadKDString("无", "InvoiceSettingTabPlugin_19", "imc-bdm-formplugin");
        Label label = this.getControl("goodsmappinglabel");
        label.setText(sb.length() > 1 ? sb.substring(0, sb.length() - 1) : tipMsg);

        Boolean savefrombill = (Boolean) this.getModel().getValue("savefrombill");
        Label goodsInfoLabel = this.getControl("goodsinfolabel");
        if (savefrombill) {
            goodsInfoLabel.setText(getCheckboxDisplayName("savefrombill"));
        } else {
            goodsInfoLabel.setText(tipMsg);
        }
        Boolean completion = (Boolean) this.getModel().getValue("completion");
        Label completionLabel = this.getControl("completionlabel");
        String tipMsg2 = ResManager.loadKDString("是", "InvoiceSettingTabPlugin_20", "imc-bdm-formplugin");
        String tipMsg3 = ResManager.loadKDString("否", "InvoiceSettingTabPlugin_21", "imc-bdm-formplugin");
        completionLabel.setText(completion ? tipMsg2 : tipMsg3);
    }

    /**
     * Loads the org's batch-issue rules into the model. A blank fieldtolong is replaced by the
     * TO_LONG_HINT value first, so the summary label and the field always start from a defined
     * mode. This change is only made in memory and is not saved here.
     */
    private void initBatchInvoiceSetting() {
        DynamicObject issueInvSetting = BusinessDataServiceHelper.loadSingle("bdm_issue_inv_setting",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_issue_inv_setting"),
                new QFilter("org", QCP.equals, RequestContext.get().getOrgId()).toArray());
        if (null != issueInvSetting) {
            Object fieldToLongValue = StringUtils.isBlank(issueInvSetting.get("fieldtolong")) ?
                    BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue() : issueInvSetting.get("fieldtolong");
            issueInvSetting.set("fieldtolong", fieldToLongValue);
            ModelUtil.setModelValueFromDynamicObject(issueInvSetting, this);
        }
        setBatchRuleLabel();
    }

    private void setBatchRuleLabel() {
        Boolean errcontinue = (Boolean) this.getModel().getValue("errcontinue");
        Label errorcontinuelabel = this.getControl("errorcontinuelabel");
        String tipMsg2 = ResManager.loadKDString("是", "InvoiceSettingTabPlugin_20", "imc-bdm-formplugin");
        String tipMsg3 = ResManager.loadKDString("否", "InvoiceSettingTabPlugin_21", "imc-bdm-formplugin");
        errorcontinuelabel.setText(errcontinue ? tipMsg2 : tipMsg3);

        // The issue-order label shows the combo item's display name for the stored value, looked
        // up from the combo control.
        String issueinvoiceorder = (String) this.getModel().getValue("issueinvoiceorder");
        ComboEdit comboEdit = this.getControl("issueinvoiceorder");
        Label issueorderlabel = this.getControl("issueorderlabel");
        issueorderlabel.setText(ComboEditUtil.getComboNameByValue(comboEdit, issueinvoiceorder));

        String fieldtolong = (String) this.getModel().getValue("fieldtolong");
        Label fieldtolonglabel = this.getControl("fieldtolonglabel");
        String tipMsg4 = ResManager.loadKDString("超长提示", "InvoiceSettingTabPlugin_22", "imc-bdm-formplugin");
        String tipMsg5 = ResManager.loadKDString("超长截取", "InvoiceSettingTabPlugin_23", "imc-bdm-formplugin");
        // Only the TO_LONG_HINT value shows the prompt text; any other value, including null, is
        // shown as the truncate text.
        fieldtolonglabel.setText(BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(fieldtolong) ? tipMsg4 : tipMsg5);
    }

    /**
     * Derives every control key from the clicked key. For example, batchruleedit yields the prefix
     * batchrule: batchrulecancel and batchrulesave are shown, batchruleedit is hidden, the
     * batchrule panel is shown and batchruleflex is hidden. For batchrulecancel it works the other
     * way round and ends with batchruleflex shown. New sections must follow this naming for the
     * toggle to work.
     */
    private void flexShowOrHidden(String key, boolean isShow) {
        String showFlexKey, hiddenFlexKey;
        if (isShow) {
            showFlexKey = key.replace("edit", "");
            hiddenFlexKey = showFlexKey.concat("flex");
            this.getView().setVisible(Boolean.TRUE, new String[]{showFlexKey + "cancel", showFlexKey + "save"});
            this.getView().setVisible(Boolean.FALSE, new String[]{showFlexKey + "edit"});
        } else {
            hiddenFlexKey = key.replace("cancel", "");
            showFlexKey = hiddenFlexKey.concat("flex");
            this.getView().setVisible(Boolean.FALSE, new String[]{hiddenFlexKey + "cancel", hiddenFlexKey + "save"});
            this.getView().setVisible(Boolean.TRUE, new String[]{hiddenFlexKey + "edit"});
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{showFlexKey});
        this.getView().setVisible(Boolean.FALSE, new String[]{hiddenFlexKey});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        String actionId = event.getActionId();
        if ("sim_invoice_setting_edit".equals(actionId) && event.getReturnData() != null) {
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "InvoiceSettingTabPlugin_3", "imc-bdm-formplugin"));
        }else if("pdfNameCallBack".equals(actionId)){
            // A dialog closed without a choice returns nothing or the literal text "null"; both
            // leave the current naming untouched.
            if(StringUtils.isBlank(returnData) || returnData.equals("null")){
                return;
            }
            // The display text is rebuilt with the separator currently shown in the dialog field,
            // and the picked field list becomes the new unsaved selection.
            String showSelect = FieldSelectHelper.getShowFileNameBySelected(returnData+"",
                    getModel().getValue("separator")+"");
            getModel().setValue("nowinvoicepdfname",returnData);
            getModel().setValue("invoice_pdf_name",showSelect);
        } else if ("callbackallocationorg".equals(actionId)) {
            HSAmountConfigControl.chooseOrgCloseCallBack(event, this);
        } else if ("callbackhsrulesetting".equals(actionId)) {
            // 从分录打开一个页面，选择完规则后，点击确定回填含税规则分录中的各个值
            String selectRowIndex = getPageCache().get("hs_rule_select_row");
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("hsrowid", Integer.parseInt(selectRowIndex)), "bdm_split_hs_config");
            this.getModel().setValue("taxcalculatetype", obj.get("taxcalculatetype"), Integer.parseInt(selectRowIndex));
            this.getModel().setValue("splitrule", obj.get("splitrule"), Integer.parseInt(selectRowIndex));
            this.getModel().setValue("numberdigit", obj.get("numberdigit"), Integer.parseInt(selectRowIndex));
            this.getModel().setValue("numberdigitrule", obj.get("numberdigitrule"), Integer.parseInt(selectRowIndex));
            this.getModel().setValue("splitpricefixednum", obj.get("splitpricefixednum"), Integer.parseInt(selectRowIndex));
        }
    }

    /**
     * Saves the goods-info settings. A blank remembered id falls back to a fixed negative id for
     * the lookup. Whenever loadSingle returns null, a new record with creator data is built;
     * otherwise the loaded record gets modifier data.
     */
    private void invItemConfigSave() {

        Long id = StringUtils.isBlank(this.getModel().getValue("inv_item_config_ids")) ? -999999999L
                : Long.valueOf(this.getModel().getValue("inv_item_config_ids").toString());

        String selFields = PropertieUtil.getAllPropertiesSplitByComma("bdm_inv_item_setting", true);
        QFilter filter = new QFilter("id",QCP.equals,id);
        DynamicObject invItemConfigObj = BusinessDataServiceHelper.loadSingle("bdm_inv_item_setting", selFields,
                filter.toArray());
        if (null == invItemConfigObj) {
            invItemConfigObj = BusinessDataServiceHelper.newDynamicObject("bdm_inv_item_setting");
            invItemConfigObj.set("creater", RequestContext.get().getUserId());
            invItemConfigObj.set("createdate", new Date());
        } else {
            invItemConfigObj.set("modifier", RequestContext.get().getUserId());
            invItemConfigObj.set("modifydate", new Date());
        }
        invItemConfigObj.set("orginal_bill_new", this.getModel().getValue("orginal_bill_new"));
        invItemConfigObj.set("original_bill_import", this.getModel().getValue("original_bill_import"));
        invItemConfigObj.set("org", RequestContext.get().getOrgId());
        invItemConfigObj.set("completion", this.getModel().getValue("completion"));
        invItemConfigObj.set("completion_policylogo", this.getModel().getValue("completion_policylogo"));
        invItemConfigObj.set("savefrombill", this.getModel().getValue("savefrombill"));
        // After the save, the org's goods-info cache entry is removed so the next read reloads the
        // new settings.
        SaveServiceHelper.save(new DynamicObject[]{invItemConfigObj});
        CacheHelper.remove(GOODSINFO_COMPLETION + RequestContext.get().getOrgId());
        this.getView().showSuccessNotification(ResManager.loadKDString("开票项配置保存成功", "InvoiceSettingTabPlugin_16", "imc-bdm-formplugin"), 3000);
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 处理发票命名字段分隔符
        if ("separator".equals(name)) {
            String showSelect = FieldSelectHelper.getShowFileNameBySelected(getModel().getValue("nowinvoicepdfname")+"",
                    getModel().getValue("separator")+"");
            getModel().setValue("invoice_pdf_name",showSelect);
            getModel().setValue("invoicepdfseparator",getModel().getValue("separator"));
        } else if("pdfnamebutton".equals(name)){
            getModel().setValue("separator", getModel().getValue("invoicepdfseparator"));
        }
        if ("tit_mapp_bill_push".equals(name) || "tit_mapp_bill_import".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            // The changed switch's new value is taken from the first change record, because the
            // other switch is read from the model. For example, turning push off while import is
            // on keeps forcemapping visible.
            Boolean newValue = (Boolean) changeSet[0].getNewValue();
            Boolean other;
            if ("tit_mapp_bill_push".equals(name)) {
                other = (Boolean) this.getModel().getValue("tit_mapp_bill_import");
            } else {
                other = (Boolean) this.getModel().getValue("tit_mapp_bill_push");
            }
            if (newValue || other) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"forcemapping"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"forcemapping"});
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if("epinfo".equals(name)) {
            chooseF7Epinfo(beforeF7SelectEvent);
        }
        if("orgname".equals(name)) {
            DynamicObjectCollection orgs = getModel().getEntryEntity("qrentry");
            List<String> orgList = Lists.newArrayListWithCapacity(orgs == null?0:orgs.size());
            if (null != orgs && orgs.size() > 0) {
                for (DynamicObject org:orgs) {
                    // Orgs already chosen in other qrentry rows are collected by number, so the
                    // filter below hides them and the same org cannot be picked twice.
                    if (null != org && StringUtils.isNotBlank(org.get("orgname.number"))) {
                        orgList.add(org.getString("orgname.number"));
                    }
                }
            }
            // Only records whose epinfo value is greater than zero are offered, combined with the
            // exclusion of already chosen numbers.
            QFilter filter = new QFilter("epinfo", ">", 0);
            QFilter originFilter = new QFilter("number", "not in", orgList.toArray());
            List<QFilter> list = new ArrayList<>();
            list.add(filter);
            list.add(originFilter);
            beforeF7SelectEvent.setCustomQFilters(list);
        }
    }

    /**
     * Hides enterprises whose number is already in another sendepinfo row. For users without
     * all-org permission, it also limits choices to permitted ids, matching the scope used when
     * saving.
     */
    private void chooseF7Epinfo(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObjectCollection epinfos = getModel().getEntryEntity("sendepinfo");
        List<String> taxNoList = Lists.newArrayListWithCapacity(epinfos.size());
        for (DynamicObject epinfo:epinfos) {
            if (null != epinfo  && null != epinfo.getDynamicObject("epinfo")
                    && StringUtils.isNotBlank(epinfo.getDynamicObject("epinfo").get("number") + "")) {
                taxNoList.add(epinfo.getDynamicObject("epinfo").get("number") + "");
            }
        }
        QFilter filter = new QFilter("number", "not in", taxNoList);
        List<QFilter> list = new ArrayList<>();
        list.add(filter);
        HasPermOrgResultImpl userHasPermEpInfo = OrgHelper.getUserHasPermEpInfo();
        if (!userHasPermEpInfo.hasAllOrgPerm()) {
            list.add(new QFilter("id", "in", userHasPermEpInfo.getHasPermOrgs()));
        }
        beforeF7SelectEvent.setCustomQFilters(list);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        if (key.equals("amountconfigorgs")) {
            int selectRow = getHSSplitAmountSelectRow();
            this.getPageCache().put("amount_config_select_row",String.valueOf(selectRow));
            HSAmountConfigControl.selectAllocationOrg(this, selectRow);
        } else if (key.equals("hssplitrule")) {
            int selectRow = getHSSplitAmountSelectRow();
            setHSAmountSplitRule(selectRow);
        }
    }

    /**
     * Returns only the first selected row of the amount config grid, so a multi-row selection acts
     * on that row alone. With no selection, KDBizException stops the operation and shows its
     * message.
     */
    private int getHSSplitAmountSelectRow() {
        EntryGrid entry = this.getControl("amountconfig");
        int[] selectRows = entry.getSelectRows();
        if (selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "InvoiceSettingTabPlugin_24", "imc-bdm-formplugin"));
        }
        return selectRows[0];
    }

    /**
     * Opens the rule page in a new tab for a saved row. An hsrowid of 0 marks a row that has not
     * been saved yet, and the user is told to save first. The value is unboxed for the comparison,
     * so it must not be null.
     */
    private void setHSAmountSplitRule(int selectRow) {
        Long id = (Long) this.getModel().getValue("hsrowid", selectRow);
        if (id == 0L) {
            // 还是新行，未保存
            this.getView().showErrorNotification(ResManager.loadKDString("该分录记录还未保存，请先在含税金额拆分工具栏点击保存",
                    "InvoiceSettingTabPlugin_17", "imc-bdm-formplugin"));
            return;
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("id", id);
        // The row index is cached under the key that closedCallBack reads for action
        // callbackhsrulesetting, so the chosen rule is written back to the same row.
        this.getPageCache().put("hs_rule_select_row", String.valueOf(selectRow));
        ViewUtil.openMainNewTabPage(this, null, customParams, "bdm_split_hs_rule", "callbackhsrulesetting");
    }
}
