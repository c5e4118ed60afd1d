/*
 * Backs an organization's enterprise edit page. afterCreateNewData resolves the organization id,
 * stores it in the page cache and calls initData. initData fills the form from the organization,
 * its linked enterprise base info, enterprise info, used names, CA data, extension fields and
 * seller invoice settings, and switches between view mode and edit mode. Saving trims fields,
 * validates them and writes the organization, qualification and enterprise records in one
 * transaction, then reloads in view mode. Other handlers cover CA apply and renew, license upload
 * and delete, the seller-setting grid, and deleting all enterprise data when both name and tax
 * number are blank. Handlers share state through page-cache keys, so EDIT_ORGID must be stored
 * before any of them run.
 */
package kd.imc.bdm.formplugin.org;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEInvoiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.CAService;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.MetadataUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.org.control.OrgEditControl;

/**
 * Registers itself as the upload listener of the "upload" button, so beforeUpload and afterUpload
 * here receive that button's file events and keep the license file name and path in the model.
 */
public class OrgEditPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log LOGGER = LogFactory.getLog(OrgEditPlugin.class);

    private static final String KEY_SAVE = "save";

    private static final String KEY_EDIT = "edit";

    private static final String KEY_COTENT_FLEX = "cotentflex";

    /**
     * Page-cache key for the edited organization id, stored as a decimal string. It is written in
     * afterCreateNewData and parsed by getCurrentEditOrg, deleteEpInfo and each reload;
     * Long.parseLong and Long.valueOf throw NumberFormatException if it is absent.
     */
    private static final String EDIT_ORGID = "OrgEditPluginOrgId";

    /**
     * Name of the custom event whose arguments are a JSON object with "name" and "tax" keys;
     * customEvent copies them into the model and the page cache.
     */
    private static final String EVENT_UPDATE_BUYER_TAX_NO = "updateBuyerTaxNo";

    private static final String KEY_CA_CREATE = "createca";

    private static final String KEY_UPDATE_CA = "updateca";

    private static final String KEY_EP_QUALIFICATION = "epqualification";

    private static final String KEY_EP_DEFAULTEQUIPMENT = "defaultequipment";

    private static final String KEY_TOBACCO_DATE = "tobaccodate";

    private static final String KEY_TOBACCO_START_DATE = "tobaccostartdate";

    private static final String KEY_TOBACCO_END_DATE = "tobaccoenddate";

    private static final String KEY_INVOICE_SETTING_ADD = "invoicesettingadd";

    private static final String KEY_INVOICE_SETTING_DEFAULT = "setinvoicesettingdefault";

    private static final String KEY_INVOICE_SETTING_EDIT = "invoicesettingedit";

    /**
     * 删除
     */
    private static final String KEY_INVOICE_SETTING_DELETE = "deleteinvoicesetting";

    /**
     * 跳转到自定义表单
     */
    private static final String SIM_INVOICE_SETTING = "sim_invoice_setting_v1";

    /**
     * Page-cache flag set to "1" by editEnterprise; when present, saveOrgInfo runs the
     * blank-name-and-tax check and the name and tax-number checks before writing.
     */
    private static final String NEED_SAVE_ENTERPRISE = "needSaveEnterprise";

    /**
     * Callback id of the confirm dialog that deleteOrgInfo opens; confirmCallBack matches it to
     * run the full deletion.
     */
    private static final String DELETE_ORG_INFO = "deleteOrgInfo";

    /**
     * Page-cache marker for edit mode; itemClick puts it on "edit" and removes it after a
     * successful save. The stored value equals the key, so only its presence carries meaning.
     */
    private static final String PAGE_CACHE_IS_EDIT = "isEdit";

    /**
     * Client callback name scheduled by initCustomView and answered in clientCallBack.
     */
    private static final String CLIENT_CALL_BACK_DISABLE_CUSTOM_VIEW = "disable_custom_view";

    private static final String KEY_SELLER_ADDR_FLEX = "saleraddrflexpanelap";

    private static final String EPNAME = "epname";

    private static final String TAX_NO = "taxno";

    private static final String PUBLIC_PERSON = "publicperson";

    /**
     * Returns the localized "yes" text; openInvoiceSettingView compares the grid's displayed
     * ischeck text against it to turn the cell back into a boolean.
     */
    private static String getYesText() {
        return ResManager.loadKDString("是", "OrgEditPlugin_39", "imc-bdm-formplugin");
    }

    /**
     * 需要去除前后空格的字段
     */
    private static final String[] FORMAT_DATA = new String[]{EPNAME, TAX_NO, PUBLIC_PERSON};

    /**
     * Loads only the id first, to return null when no organization matches the cached id, then
     * loads the full record by primary key. Each call goes to the database, so callers receive a
     * fresh object rather than one shared with the form.
     */
    private DynamicObject getCurrentEditOrg() {
        String orgEditPluginOrgId = getPageCache().get(EDIT_ORGID);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bdm_org", "id", new QFilter("id", "=", Long.parseLong(orgEditPluginOrgId)).toArray());
        if (obj == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "bdm_org");
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar items arrive in itemClick; the plain buttons listed here arrive in click.
        addItemClickListeners("toolbarap", "advtoolbar");
        addClickListeners("upload", "deletefile");
        addClickListeners(KEY_INVOICE_SETTING_ADD, KEY_INVOICE_SETTING_DEFAULT, KEY_INVOICE_SETTING_EDIT, KEY_INVOICE_SETTING_DELETE, KEY_SAVE);
        // Attaching this plugin as upload listener is what routes file events to beforeUpload and
        // afterUpload.
        Button upload = this.getControl("upload");
        upload.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The page can be opened either with an "orgNumber" parameter, which wins when non-blank,
        // or with an "orgId" parameter. A missing orgId becomes the string "null" and fails in
        // Long.parseLong.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgNumber = (String) customParams.get("orgNumber");
        long orgId;
        if (StringUtils.isNotBlank(orgNumber)) {
            // An unknown organization number stops page creation with a business exception instead
            // of showing an empty form.
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "", new QFilter("number", "=", orgNumber).toArray());
            if (org == null) {
                throw new KDBizException(ResManager.loadKDString("组织不存在", "OrgEditPlugin_1", "imc-bdm-formplugin"));
            }
            orgId = DynamicObjectUtil.getDynamicObjectLongValue(org.getPkValue());
        } else {
            orgId = Long.parseLong(String.valueOf(customParams.get("orgId")));
        }
        // Must precede initData, because getCurrentEditOrg and later handlers read the id back
        // from the cache rather than from a parameter.
        getPageCache().put(EDIT_ORGID, String.valueOf(orgId));
        initData(orgId, false);
        // Runs after initData because it filters seller settings by the TAX_NO model value that
        // initData sets.
        initAddr();
        // Runs after fillCAData has set filename, so the delete-file button shows only when a
        // license file is recorded.
        visibleDelete();
        OrgEditControl.updateOrgNameAndNumber(this,orgId);
    }

    /**
     * Reloads every field from the database. isEditMode true shows the save button and the
     * editable card row and hides "edit"; false does the reverse. orgId is used only for the
     * tobacco qualification; the organization itself comes from the cached id.
     */
    private void initData(Long orgId, Boolean isEditMode) {
        DynamicObject orgDynamicObject = getCurrentEditOrg();
        if (orgDynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("组织不存在", "OrgEditPlugin_1", "imc-bdm-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }

        // 显示控制
        this.getView().setVisible(!isEditMode, KEY_EDIT);
        this.getView().setVisible(isEditMode, KEY_SAVE);
        this.getView().setVisible(isEditMode, "cardentryfixrowap");
        IDataModel model = this.getModel();
        // Dotted path reads the number of the linked enterprise base info, which serves as the tax
        // number.
        String taxNo = orgDynamicObject.getString("epinfo.number");
        this.getView().setVisible(Boolean.TRUE, EPNAME);
        this.getView().setEnable(Boolean.FALSE, EPNAME);
        this.getView().setEnable(Boolean.FALSE, TAX_NO);
        this.getView().setVisible(Boolean.FALSE, "flexcustomview");

        String terminalNo = orgDynamicObject.getString("defaultterminal");
        // An organization with no stored default terminal hides that field; otherwise the stored
        // value is copied to the model.
        if (StringUtils.isEmpty(terminalNo)) {
            this.getView().setVisible(Boolean.FALSE, "defaultterminal");
        } else {
            model.setValue("defaultterminal", terminalNo);
        }

        // 填充组织单位基础信息
        initOrgAndEnterpriseData(orgDynamicObject, model, isEditMode);
        //初始化卷烟资质信息
        initEpQualification(orgId);

        //初始化企业信息
        String taxName = orgDynamicObject.getString("epinfo.name");
        model.setValue(EPNAME, taxName);
        model.setValue(TAX_NO, taxNo);
        // Caches the loaded name and tax number. currentTaxNo is later passed to the
        // seller-setting dialog, and the EPNAME entry is the name that saveEnterprise writes.
        getPageCache().put("currentTaxName", taxName);
        getPageCache().put("currentTaxNo", taxNo);
        getPageCache().put(EPNAME, taxName);

        // 填充CA信息
        fillCAData(orgDynamicObject);
        // 填充曾用名信息
        fillUsedName(orgDynamicObject);

        // 填充扩展字段信息
        loadIsvField(orgDynamicObject, "bdm_org");
        // Extension fields of the enterprise base info are loaded from a second, full record,
        // because the organization's epinfo reference may not carry them.
        Object enterprise = orgDynamicObject.get("epinfo");
        if (enterprise != null) {
            DynamicObject dynamicObject = (DynamicObject) enterprise;
            DynamicObject enInfoDynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "bdm_enterprise_baseinfo");
            loadIsvField(enInfoDynamicObject, "bdm_enterprise_baseinfo");
        }
        // 全电字段
        initAllEInvoice(orgDynamicObject);

        // Re-disables name and tax number after initOrgAndEnterpriseData, whose editEnterprise
        // call may have enabled the tax number in edit mode.
        if (InputPermissionUtils.checkAuth(taxNo)) {
            this.getView().setEnable(Boolean.FALSE, EPNAME);
            this.getView().setEnable(Boolean.FALSE, TAX_NO);
        }
        //电票配置项若配置则展示生单排程
        boolean visible = CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigType().equals(ImcConfigUtil.getValue(CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigType(), CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigKey()));
        this.getView().setVisible(visible, "eleschedule");

        // Fills the default-device list for this organization, then refreshes the terminal field
        // for the chosen device and current tax number.
        EquipmentUtil.bindDevNoByOrg(this, KEY_EP_DEFAULTEQUIPMENT, Long.valueOf(this.getPageCache().get(EDIT_ORGID)), null);
        EquipmentUtil.showOrgEditTerminalNo(this, (String) this.getModel().getValue("defaultequipment"), (String) getModel().getValue(TAX_NO), "defaultterminal",
                orgDynamicObject, true);

    }

    /**
     * Copies issuing-channel data from the enterprise base info to the form. It also fills the
     * account dropdown from AllEInvoiceHelper and selects the organization's stored account.
     */
    private void initAllEInvoice(DynamicObject orgDynamicObject) {
        IDataModel model = getModel();
        DynamicObject epInfo = orgDynamicObject.getDynamicObject("epinfo");
        if (epInfo != null) {
            model.setValue("issuechannel", epInfo.getString("issuechannel"));
            model.setValue("enterpriserole", epInfo.getString("enterpriserole"));
            DynamicObject accessEpInfo = epInfo.getDynamicObject("accessepinfo");
            if (accessEpInfo != null) {
                model.setValue("accesstaxno", accessEpInfo.getString("number"));
            }
            model.setValue("leqiid", epInfo.getString("leqiid"));
            model.setValue("leqisecret", epInfo.getString("leqisecret"));
        }
        //全电账号下拉列表
        List<String> accounts = AllEInvoiceHelper.queryIssueAllEAccount(orgDynamicObject);
        // The dropdown is replaced only when at least one account is returned; an empty list
        // leaves its existing items unchanged.
        if (accounts.size() > 0) {
            HashMap<String,String> map = new HashMap<>();
            for (String account:accounts){
                map.put(account,account);
            }
            ViewUtil.setDropDownViewData(this, "alleinvoiceaccount", map);
        }
        // alleaccount is a reference; only its alleinvoiceaccount text is shown.
        Object account = orgDynamicObject.get("alleaccount");
        if (null != account) {
            String accountNo = ((DynamicObject) account).getString("alleinvoiceaccount");
            model.setValue("alleinvoiceaccount", accountNo);
        }
    }

    /**
     * Reads the enterprise info linked to the organization. The tobacco date panel is shown, and
     * the start and end dates filled, only when TaxUtils.isTobaccoMark accepts the stored mark. A
     * missing enterprise info record hides the panel and leaves the qualification fields
     * untouched.
     */
    private void initEpQualification(Long orgId) {
        DynamicObject epInfoByOrg = TaxUtils.getEpInfoByOrg(orgId);
        if (epInfoByOrg != null) {
            String tobaccoMark = epInfoByOrg.getString("tobaccomark");
            this.getView().getModel().setValue("authtype", epInfoByOrg.getDynamicObject("epinfo").getString("authtype"));
            this.getView().getModel().setValue(KEY_EP_QUALIFICATION, tobaccoMark);
            if (TaxUtils.isTobaccoMark(tobaccoMark)) {
                this.getView().getModel().setValue(KEY_TOBACCO_START_DATE, epInfoByOrg.getDate("tobaccoexpirestarttime"));
                this.getView().getModel().setValue(KEY_TOBACCO_END_DATE, epInfoByOrg.getDate("tobaccoexpireendtime"));
                this.getView().setVisible(Boolean.TRUE, KEY_TOBACCO_DATE);
            } else {
                this.getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
        }
    }

    /**
     * Copies the organization's own fields, then decides whether the enterprise name is edited
     * through the custom control. That happens when no bdm_invoice_permission row with authstate
     * "1" exists for the enterprise. The outcome is cached as "1" or "0" under hasAuth.
     */
    private void initOrgAndEnterpriseData(DynamicObject orgDynamicObject, IDataModel model, Boolean isEditMode) {
        model.setValue("number", orgDynamicObject.getString("number"));
        model.setValue("name", orgDynamicObject.getString("name"));
        model.setValue("parentname", orgDynamicObject.getString("parentname"));
        QFilter authQfilter = new QFilter("authstate", "=", "1").and("epinfo", "=", DynamicObjectUtil.getDynamicObjectLongValue(orgDynamicObject.get("epinfo")));
        boolean hasAuth = QueryServiceHelper.exists("bdm_invoice_permission", authQfilter.toArray());
        getPageCache().put("hasAuth", hasAuth ? "1" : "0");
        this.getView().setVisible(isEditMode, KEY_SAVE);
        this.getView().setEnable(isEditMode, KEY_COTENT_FLEX);
        if (!hasAuth) {
            editEnterprise(isEditMode);
            // 初始化企业信息页面
            if (StringUtils.isEmpty(getPageCache().get("hasInitCustomView"))) {
                initCustomView(orgDynamicObject);
            }
            getPageCache().put("hasInitCustomView", "hasInitCustomView");
        } else {
            this.getView().setVisible(Boolean.TRUE, EPNAME);
            this.getView().setVisible(Boolean.FALSE, "flexcustomview");
        }
        // The advanced toolbar is hidden unless the organization is flagged as the enterprise main
        // organization ("1").
        if (!"1".equals(orgDynamicObject.getString("enterprisemainorg"))) {
            this.getView().setVisible(Boolean.FALSE, "advtoolbar");
        }
    }

    /**
     * Copies legal person, authentication, tax account, schedule and license data from the linked
     * enterprise into the form. CA validity and status are filled only when castatus is "1".
     */
    private void fillCAData(DynamicObject obj) {
        IDataModel model = this.getModel();
        model.setValue(PUBLIC_PERSON, obj.get("epinfo.publicperson"));
        model.setValue("authtype", obj.get("epinfo.authtype"));
        model.setValue("isvoucher", obj.get("epinfo.isvoucher"));
        model.setValue("taxusername", obj.get("epinfo.taxusername"));
        model.setValue("taxpassword", obj.get("epinfo.taxpassword"));
        model.setValue("eleschedule", obj.get("epinfo.eleschedule"));
        model.setValue("filepath", obj.get("epinfo.businesslicenseurl"));
        String businesslicenseurl = obj.getString("epinfo.businesslicenseurl");
        if (StringUtils.isNotBlank(businesslicenseurl)) {
            // The file name shown is the last path segment, so "dir/sub/license.png" yields
            // "license.png". A URL without "/" splits into one part and leaves filename unset.
            String[] split = businesslicenseurl.split("/");
            int length = split.length;
            if (length > 1) {
                this.getModel().setValue("filename", split[split.length - 1]);
            }
        }
        // castatus "0" ends here, leaving the validity period and certificate status fields empty.
        if ("0".equals(obj.get("epinfo.castatus"))) {
            return;
        }
        if ("1".equals(obj.get("epinfo.castatus"))) {
            Date start = obj.getDate("epinfo.castarttime");
            Date endDate = obj.getDate("epinfo.caendtime");
            String startTime = DateUtils.format(start, "yyyy-MM-dd");
            String endTime = DateUtils.format(endDate, "yyyy-MM-dd");
            // The period is shown as "yyyy-MM-dd~yyyy-MM-dd", built from the stored start and end
            // times.
            model.setValue("periodofdvalidity", startTime + "~" + endTime);
            model.setValue("cacertificatestatus", "1");
        }

    }

    /**
     * Marks that the enterprise must be saved with the organization. It follows the mode for
     * tax-number editing and swaps the plain name field for the custom search view.
     */
    private void editEnterprise(Boolean isEditMode) {
        getPageCache().put(NEED_SAVE_ENTERPRISE, "1");
        this.getView().setEnable(isEditMode, TAX_NO);
        this.getView().setVisible(Boolean.FALSE, EPNAME);
        this.getView().setVisible(Boolean.TRUE, "flexcustomview");
    }

    /**
     * Pushes the current enterprise name and display settings to the "epnamequery" custom control,
     * including the page id and a current timestamp. It then schedules a client callback 800 ms
     * later, which clientCallBack answers through OrgEditControl.
     */
    private void initCustomView(DynamicObject org) {
        getPageCache().put(EPNAME, org.getString("epinfo.name"));
        Map<String, Object> showDataMap = new HashMap<>();
        CustomControl control = this.getControl("epnamequery");
        showDataMap.put("buyerNameTxt", org.getString("epinfo.name"));
        showDataMap.put("showSearchIcon", "none");
        showDataMap.put("inputStyle", "border: none; border-bottom: 1px solid #999; padding-bottom: 5px;");
        showDataMap.put("pageId", this.getView().getPageId());
        showDataMap.put("time", System.currentTimeMillis());
        control.setData(showDataMap);
        this.getView().addClientCallBack(CLIENT_CALL_BACK_DISABLE_CUSTOM_VIEW, 800);
        getPageCache().put("setCustomViewInit", "setCustomViewInit");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        // "queryTitle" carries the text typed in the custom control. It is copied to the model and
        // cache and echoed back to the view through OrgEditControl.
        if ("queryTitle".equals(event)) {
            getModel().setValue(EPNAME, eventArgs);
            getPageCache().put("queryTitle", eventArgs);
            OrgEditControl.sendToCustomViewQueryTitle(this, eventArgs);
        } else if (EVENT_UPDATE_BUYER_TAX_NO.equals(event)) {
            JSONObject argsJson = JSONObject.parseObject(eventArgs);
            String name = argsJson.getString("name");
            // An update with an empty name clears the name in both model and cache and leaves the
            // tax number as it was. A non-empty name also overwrites taxno with the "tax" value.
            if (StringUtils.isEmpty(name)) {
                getModel().setValue(EPNAME, null);
                getPageCache().put(EPNAME, "");
            } else {
                getModel().setValue(EPNAME, argsJson.get("name"));
                getModel().setValue("taxno", argsJson.get("tax"));
                getPageCache().put(EPNAME, argsJson.get("name").toString());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The seller-setting dialog returns "refresh" after a successful save; the page then
        // refreshes and reloads in edit mode so the grid shows the change.
        if (closedCallBackEvent.getActionId().equals(SIM_INVOICE_SETTING) && "refresh".equals(closedCallBackEvent.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存销售方抬头信息成功", "OrgEditPlugin_4", "imc-bdm-formplugin"));
            this.getView().invokeOperation("refresh");
            initData(Long.valueOf(getPageCache().get(EDIT_ORGID)), true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        String callBackId = closedEvent.getCallBackId();
        // The user confirmed deletion of one seller setting; only the first selected row is
        // removed, using the setId hidden in that row.
        if (KEY_INVOICE_SETTING_DELETE.equals(callBackId)) {
            if (closedEvent.getResult() == MessageBoxResult.Yes) {
                EntryGrid entryGrid = this.getControl("sim_invoice_setting");
                int[] rows = entryGrid.getSelectRows();
                // The selection is checked again here because it may have changed while the
                // confirm dialog was open.
                if (rows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条销方信息", "OrgEditPlugin_43", "imc-bdm-formplugin"), 2000);
                    return;
                }
                Object setId = this.getModel().getValue("setId", rows[0]);
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_invoice_setting"), new Object[]{setId});
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "OrgEditPlugin_5", "imc-bdm-formplugin"));
                initData(Long.valueOf(getPageCache().get(EDIT_ORGID)), true);
            }
        }

        // The user confirmed deleting everything because name and tax number were both blank. The
        // grid's seller settings go first, then the enterprise records, then the page closes.
        if (DELETE_ORG_INFO.equals(callBackId)) {
            if (closedEvent.getResult() == MessageBoxResult.Yes) {
                deleteAllInvoiceSetting();
                deleteEpInfo();
                this.getView().showTipNotification(ResManager.loadKDString("企业信息删除成功", "OrgEditPlugin_6", "imc-bdm-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                this.getView().close();
            }
        }

    }

    /**
     * 删除企业信息
     */
    private void deleteEpInfo() {
        // An id of 0 skips deletion. Otherwise the base info is deleted by id, while enterprise
        // info and invoice permissions are deleted by their epinfo reference. The organization is
        // then detached by setting epinfo to 0 and clearing its main-organization flag.
        long orgId = Long.parseLong(getPageCache().get(EDIT_ORGID));
        if (orgId != 0) {
            DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
            Long epInfo = DynamicObjectUtil.getDynamicObjectLongValue(orgInfo.getDynamicObject("epinfo"));
            DeleteServiceHelper.delete("bdm_enterprise_baseinfo", new QFilter("id", "=", epInfo).toArray());
            DeleteServiceHelper.delete("bdm_enterprise_info", new QFilter("epinfo", "=", epInfo).toArray());
            DeleteServiceHelper.delete("bdm_invoice_permission", new QFilter("epinfo", "=", epInfo).toArray());
            orgInfo.set("epinfo", 0L);
            orgInfo.set("enterprisemainorg", "0");
            ImcSaveServiceHelper.save(orgInfo);
        }
    }

    /**
     * 删除所有销方信息
     *
     * @return 是否成功
     */
    private boolean deleteAllInvoiceSetting() {
        try {
            EntryGrid entryGrid = this.getControl("sim_invoice_setting");
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            List<Long> setIds = Lists.newArrayListWithCapacity(dataEntitys.length);
            for (DynamicObject dataEntity : dataEntitys) {
                setIds.add(dataEntity.getLong("setid"));
            }
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_invoice_setting"), setIds.toArray());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Trimming runs before the permission check and the save, so stored values never carry
        // surrounding spaces.
        if (KEY_SAVE.equals(key)) {
            formatData();
            //保存权限校验
            PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);
            // saveOrgInfo returns false when it showed a tip or opened the delete confirmation;
            // the page then stays in edit mode.
            if (!saveOrgInfo()) {
                return;
            }
            this.getView().setVisible(Boolean.TRUE, "edit");
            this.getView().setVisible(Boolean.FALSE, KEY_SAVE);
            OrgEditControl.sendToCustomViewDisableView(this, false);
            getPageCache().remove(PAGE_CACHE_IS_EDIT);
        } else if (KEY_CA_CREATE.equals(key)) {
            //申请ca权限校验
            PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_APPLY_CA);
            createPdfCa();
        } else if (KEY_EDIT.equals(key)) {
            initData(Long.valueOf(getPageCache().get(EDIT_ORGID)), true);
            this.getView().setVisible(Boolean.FALSE, KEY_EDIT);
            this.getView().setVisible(Boolean.TRUE, KEY_SELLER_ADDR_FLEX);
            getPageCache().put(PAGE_CACHE_IS_EDIT, PAGE_CACHE_IS_EDIT);
            OrgEditControl.sendToCustomViewDisableView(this, true);
        } else if (KEY_UPDATE_CA.equals(key)) {
            //更新ca权限校验
            PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_APPLY_CA);
            updateCa();
        }
    }

    /**
     * Renewal is allowed only after a CA certificate has been applied for (status "1"). A
     * successful response sets the displayed validity to today through today plus two years. Only
     * the form model is changed here.
     */
    private void updateCa() {
        Object cacertificatestatus = getModel().getValue("cacertificatestatus");
        if (!"1".equals(cacertificatestatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("已申请CA证书，才可以进行更新CA", "OrgEditPlugin_7", "imc-bdm-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        IDataModel model = this.getModel();

        Object taxno = model.getValue("taxno");
        check(taxno, ResManager.loadKDString("税号", "OrgEditPlugin_8", "imc-bdm-formplugin"));

        // The tax number is cast to String after check has rejected a blank value.
        MsgResponse response = CAService.caUpdate((String) taxno);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(ResManager.loadKDString("CA续期返回：", "OrgEditPlugin_9", "imc-bdm-formplugin") + JSONObject.toJSONString(response));
        }
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            Date now = new Date();
            Calendar instance = Calendar.getInstance();
            // Calendar.add keeps the day of month where it exists, so a Feb 29 start gives an end
            // of Feb 28 two years later.
            instance.add(Calendar.YEAR, 2);
            String startTime = DateUtils.format(now, "yyyy-MM-dd");
            String endTime = DateUtils.format(instance.getTime(), "yyyy-MM-dd");
            model.setValue("periodofdvalidity", startTime + "~" + endTime);
            this.getView().showSuccessNotification(ResManager.loadKDString("更新CA成功", "OrgEditPlugin_10", "imc-bdm-formplugin"));
        } else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("更新CA失败：%s", "OrgEditPlugin_36", "imc-bdm-formplugin"), response.getErrorMsg()));
        }

    }

    /**
     * Applies for a CA certificate unless the status is already "1". Name, legal person and tax
     * number are validated in that order, and the first failure stops the request. Business
     * exceptions appear as tips, and other failures as an error notification.
     */
    private void createPdfCa() {
        try {
            Object cacertificatestatus = getModel().getValue("cacertificatestatus");
            if ("1".equals(cacertificatestatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("已申请CA证书，请勿重复申请", "OrgEditPlugin_12", "imc-bdm-formplugin"), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            IDataModel model = this.getModel();

            Object epname = model.getValue(EPNAME);
            check(epname, ResManager.loadKDString("企业名称", "OrgEditPlugin_40", "imc-bdm-formplugin"));

            Object publicperson = model.getValue(PUBLIC_PERSON);
            check(publicperson, ResManager.loadKDString("法人名称", "OrgEditPlugin_41", "imc-bdm-formplugin"));
            // The legal person name is also limited by GBK length before any data is written.
            checkPublicPersonNameLength(String.valueOf(publicperson));

            Object taxno = model.getValue(TAX_NO);
            check(taxno, ResManager.loadKDString("税号", "OrgEditPlugin_42", "imc-bdm-formplugin"));

            // Legal person and license URL are saved to the enterprise record before the CA
            // service is called, and nothing here undoes that write if the application fails.
            saveCaRelateData(taxno, publicperson, this.getModel().getValue("filepath"));

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("CA申请参数：企业名称：%s,税号：%s,法人名称：%s", epname, taxno, publicperson));
            }
            MsgResponse response = CAService.caApply(String.valueOf(epname), String.valueOf(taxno), String.valueOf(publicperson));

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("CA申请返回：" + JSONObject.toJSONString(response));
            }
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("申请CA成功", "OrgEditPlugin_17", "imc-bdm-formplugin"), 3000);
                // On success only the form model is marked applied, with a validity from today to
                // two years ahead; saveEnterprise later writes the status.
                this.getModel().setValue("cacertificatestatus", "1");
                String start = DateUtils.format(new Date(), "yyyy-MM-dd");
                Calendar instance = Calendar.getInstance();
                instance.add(Calendar.YEAR, 2);
                Date end = instance.getTime();
                String endTime = DateUtils.format(end, "yyyy-MM-dd");
                this.getModel().setValue("periodofdvalidity", start + "~" + endTime);
            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("申请CA失败:%s", "OrgEditPlugin_37", "imc-bdm-formplugin"), response.getErrorMsg()));
            }
        } catch (KDBizException e) {
            LOGGER.error(e.getMessage(), e);
            this.getView().showTipNotification(e.getMessage());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("申请CA失败:%s", "OrgEditPlugin_37", "imc-bdm-formplugin"), e.getMessage()));
        }
    }

    /**
     * Updates the first enterprise base info whose number equals the tax number. The license URL
     * is overwritten only when both the displayed file name and the URL are non-blank. No match
     * throws a business exception carrying the tax number.
     */
    public void saveCaRelateData(Object taxNo, Object publicPerson, Object businesslicenseurl) {
        DynamicObject[] enInfoDynamicObjects = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "publicperson,businesslicenseurl", new QFilter("number", "=", taxNo).toArray());
        if (null != enInfoDynamicObjects && enInfoDynamicObjects.length != 0) {
            DynamicObject enInfoDynamicObject = enInfoDynamicObjects[0];
            enInfoDynamicObject.set(PUBLIC_PERSON, publicPerson);
            if (StringUtils.isNotBlank(this.getModel().getValue("filename")) && StringUtils.isNotBlank(businesslicenseurl)) {
                enInfoDynamicObject.set("businesslicenseurl", businesslicenseurl);
            }
            SaveServiceHelper.update(enInfoDynamicObject);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("税号：%s,对应的企业信息为找到", "OrgEditPlugin_19", "imc-bdm-formplugin"), taxNo));
        }
    }

    /**
     * Rejects names whose length from GBKUtils.getGBKLength exceeds 16; a length of exactly 16
     * passes and 17 fails.
     */
    public void checkPublicPersonNameLength(String name) {
        Integer gbkLength = GBKUtils.getGBKLength(name);
        if (gbkLength > 16) {
            throw new KDBizException(ResManager.loadKDString("法人名称长度超长", "OrgEditPlugin_20", "imc-bdm-formplugin"));
        }
    }

    /**
     * Throws a business exception naming the field label when the value is blank; callers rely on
     * the throw to stop their flow.
     */
    public void check(Object param, String name) {
        if (StringUtils.isBlank(param)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空", "OrgEditPlugin_38", "imc-bdm-formplugin"), name));
        }
    }

    /**
     * Validation applies only when the enterprise is editable here (NEED_SAVE_ENTERPRISE "1").
     * Both name and tax number blank opens the delete confirmation and aborts the save. The name
     * check uses the cached name, which saveEnterprise writes, and the tax check uses the model.
     */
    private boolean saveOrgInfo() {
        DynamicObject orgDynamicObject = getCurrentEditOrg();

        try {
            if ("1".equals(getPageCache().get(NEED_SAVE_ENTERPRISE))) {
                String taxName = getPageCache().get(EPNAME);
                String epname = (String) this.getModel().getValue(EPNAME);
                String taxNo = (String) this.getModel().getValue(TAX_NO);
                boolean isDelete = deleteOrgInfo(epname, taxNo);
                if (isDelete) {
                    return false;
                }
                OrgEditControl.checkTaxName(this, taxName);
                OrgEditControl.checkTaxNo(this, taxNo);
            }
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return false;
        }

        // doSaveDB rethrows failures as KDBizException, so the permission save below and the mode
        // switch in itemClick run only after a successful write.
        doSaveDB(orgDynamicObject);
        InputPermissionUtils.savePermission(orgDynamicObject.getLong("id"));
        return true;
    }

    /**
     * When a default device is chosen, the first device found for that number and tax number is
     * examined. If its equipmenttype is "8", an empty default terminal is rejected.
     */
    private void checkEquipmentAndTerminal() {
        String defaultEquipment = (String) this.getModel().getValue("defaultequipment");
        String defaultTerminal = (String) this.getModel().getValue("defaultterminal");
        if (StringUtils.isNotEmpty(defaultEquipment)) {
            DynamicObject[] equipmentSelectArr = EquipmentUtil.getEquipmentListByDevNo(defaultEquipment, (String) this.getModel().getValue(TAX_NO));
            if (equipmentSelectArr != null && equipmentSelectArr.length > 0 && "8".equals(equipmentSelectArr[0].getString("equipmenttype")) && StringUtils.isEmpty(defaultTerminal)) {
                throw new KDBizException(ResManager.loadKDString("默认设备为百望服务器时，请选择默认终端", "OrgEditPlugin_22", "imc-bdm-formplugin"));
            }
        }
    }

    /**
     * Returns true, meaning the caller must stop, only when both name and tax number are blank. In
     * that case it opens a Yes/No dialog with custom button labels. The deletion itself runs later
     * in confirmCallBack under DELETE_ORG_INFO.
     */
    private boolean deleteOrgInfo(String taxName, String taxNo) {
        if (StringUtils.isBlank(taxName) && StringUtils.isBlank(taxNo)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE_ORG_INFO, this);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认删除", "OrgEditPlugin_23", "imc-bdm-formplugin"));
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "OrgEditPlugin_24", "imc-bdm-formplugin"));
            this.getView().showConfirm(
                    ResManager.loadKDString("企业名称及企业税号同时为空，将会删除企业所有信息，是否确认删除？", "OrgEditPlugin_25", "imc-bdm-formplugin"),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 保存卷烟资质
     */
    private void saveEpQualification(DynamicObject orgDynamicObject) {
        Object epQualification = getModel().getValue(KEY_EP_QUALIFICATION);
        Object tobaccoStartDate = getModel().getValue(KEY_TOBACCO_START_DATE);
        Object tobaccoEndDate = getModel().getValue(KEY_TOBACCO_END_DATE);
        if ("".equals(epQualification)) {
            throw new KDBizException(ResManager.loadKDString("请选择企业资质", "OrgEditPlugin_26", "imc-bdm-formplugin"));
        }
        DynamicObject epBaseInfo = orgDynamicObject.getDynamicObject("epinfo");
        DynamicObject epInfo = TaxUtils.getEpInfoByOrg(orgDynamicObject);
        if (epInfo == null) {
            epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
            epInfo.set("epinfo", epBaseInfo.getPkValue());
        }
        if (!TaxUtils.isTobaccoMark((String) epQualification)) {
            epInfo.set("tobaccoexpirestarttime", null);
            epInfo.set("tobaccoexpireendtime", null);
        } else {
            if (tobaccoStartDate == null) {
                throw new KDBizException(ResManager.loadKDString("请选择卷烟企业启用时间", "OrgEditPlugin_27", "imc-bdm-formplugin"));
            }
            epInfo.set("tobaccoexpirestarttime", tobaccoStartDate);
            epInfo.set("tobaccoexpireendtime", tobaccoEndDate);
        }
        epInfo.set("tobaccomark", epQualification);
        ImcSaveServiceHelper.save(epInfo);
    }

    /**
     * 保存数据库
     *
     * @param orgDynamicObject
     */
    private void doSaveDB(DynamicObject orgDynamicObject) {
        try (TXHandle tx = TX.required()) {
            try {

                checkEquipmentAndTerminal();
                //卷烟资质
                saveEpQualification(orgDynamicObject);

                // The organization is reloaded inside the transaction, and only the fields set
                // below are written onto it.
                DynamicObject org = BusinessDataServiceHelper.loadSingle(orgDynamicObject.get("id"), "bdm_org");
                //处理isv扩展字段
                fillIsvField(org, "bdm_org");
                org.set("defaultdev", this.getModel().getValue("defaultequipment"));
                org.set("defaultterminal", this.getModel().getValue("defaultterminal"));

                String taxNo = (String) getModel().getValue("taxno");
                String account = (String) getModel().getValue("alleinvoiceaccount");
                // The stored account is looked up from the tax number and the selected account
                // text, not taken from the dropdown value directly.
                org.set("alleaccount", AllEInvoiceHelper.queryAccount(taxNo, account));

                saveEnterprise(orgDynamicObject);

                ImcSaveServiceHelper.save(org);

                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "OrgEditPlugin_28", "imc-bdm-formplugin"), 2000);

                // Reloading in view mode inside the transaction shows the saved values and hides
                // the save button.
                initData(Long.valueOf(this.getPageCache().get(EDIT_ORGID)), false);
            } catch (KDBizException e) {
                tx.markRollback();
                LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", e);
                throw new KDBizException(e.getMessage());
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", e);
                throw new KDBizException(ResManager.loadKDString("保存失败", "OrgEditPlugin_30", "imc-bdm-formplugin"));
            }
        }
    }

    /**
     * Writes the form's enterprise data to the linked base info. The name comes from the page
     * cache, trimmed, null becoming empty, which the custom control keeps current; the tax number
     * comes from the model. Extension fields are copied first, so the fixed fields set afterwards
     * take precedence.
     */
    private void saveEnterprise(DynamicObject orgDynamicObject) {
        String epname = StringUtils.trimToEmpty(getPageCache().get(EPNAME));
        String taxno = (String) this.getModel().getValue(TAX_NO);

        Object enterprise = orgDynamicObject.get("epinfo");
        DynamicObject dynamicObject = (DynamicObject) enterprise;
        DynamicObject enInfoDynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "bdm_enterprise_baseinfo");
        //把所有扩展字段赋值给目标字段,仅覆盖扩展字段的字段
        fillIsvField(enInfoDynamicObject, "bdm_enterprise_baseinfo");

        enInfoDynamicObject.set("name", epname);
        enInfoDynamicObject.set("number", taxno);
        Object publicPerson = this.getModel().getValue(PUBLIC_PERSON);
        checkPublicPersonNameLength(String.valueOf(publicPerson));
        enInfoDynamicObject.set("publicperson", publicPerson);

        DynamicObjectCollection collect = this.getModel().getEntryEntity("usednameentry");
        DynamicObjectCollection usednameentry = enInfoDynamicObject.getDynamicObjectCollection("usednameentry");
        // Used names are replaced wholesale: the stored entry is cleared, then each form row with
        // a non-empty name is copied with its date.
        usednameentry.clear();

        for (DynamicObject obj : collect) {
            String usedName = obj.getString("used_name");
            if (StringUtils.isEmpty(usedName)) {
                continue;
            }
            DynamicObject newObj = usednameentry.addNew();
            newObj.set("used_name", obj.get("used_name"));
            newObj.set("used_name_date", obj.get("used_name_date"));
        }
        // The license URL is written when both the name and path are present, and cleared when the
        // path is blank. A path with a blank file name leaves the stored URL unchanged.
        if (StringUtils.isNotBlank(this.getModel().getValue("filename")) && StringUtils.isNotBlank(this.getModel().getValue("filepath"))) {
            enInfoDynamicObject.set("businesslicenseurl", this.getModel().getValue("filepath"));
        } else if (StringUtils.isBlank(this.getModel().getValue("filepath"))) {
            enInfoDynamicObject.set("businesslicenseurl", null);
        }
        enInfoDynamicObject.set("castatus", this.getModel().getValue("cacertificatestatus"));
        enInfoDynamicObject.set("authtype", this.getModel().getValue("authtype"));
        String isvoucher = (String) this.getModel().getValue("isvoucher");
        enInfoDynamicObject.set("isvoucher", isvoucher);
        enInfoDynamicObject.set("taxusername", this.getModel().getValue("taxusername"));
        enInfoDynamicObject.set("taxpassword", this.getModel().getValue("taxpassword"));

        enInfoDynamicObject.set("eleschedule", this.getModel().getValue("eleschedule"));

        String issueChannel = (String) this.getModel().getValue("issuechannel");
        // The previous channel is read before it is overwritten, so the change test after saving
        // can compare old and new values.
        String oriIssueChannel = enInfoDynamicObject.getString("issuechannel");
        enInfoDynamicObject.set("issuechannel", issueChannel);

        OrgEditControl.checkAllEleIssueChannle(this, enInfoDynamicObject);
        ImcSaveServiceHelper.save(enInfoDynamicObject);

        // Only a change into one of the LQPT_CHANNEL values triggers initLqptInfo, and only after
        // the enterprise record has been saved.
        if (issueChannel != null && !issueChannel.equals(oriIssueChannel) && EnterPriseBaseInfoConstant.LQPT_CHANNEL.contains(issueChannel)) {
            OrgEditControl.initLqptInfo(taxno,(String)this.getModel().getValue("enterpriserole"));
        }
    }

    /**
     * Only the first attachment is inspected. Names over 100 characters are rejected before
     * upload. The displayed name gets the size in kilobytes appended, rounded to two places with
     * HALF_UP, so "a.png" of 2048 bytes shows as "a.png2.00kb".
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        int size = attachInfos.size();
        if (size > 0) {
            IDataModel model = this.getModel();

            Map<String, Object> map = attachInfos.get(0);
            Object fileSize = map.get("size");
            String fileName = String.valueOf(map.get("name"));
            if (fileName.length()>100){
                throw new KDBizException(ResManager.loadKDString("文件名长度过长","OrgEditPlugin_31","imc-bdm-formplugin"));
            }
            BigDecimal bigDecimal = new BigDecimal(String.valueOf(fileSize)).divide(new BigDecimal("1024"), 2, RoundingMode.HALF_UP);
            model.setValue("filename", fileName + bigDecimal + "kb");
        }
    }

    /**
     * The first returned URL becomes filepath, which saveEnterprise writes as the license URL. The
     * delete button then follows the file name set in beforeUpload.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String) urls[0];
            IDataModel model = this.getModel();
            model.setValue("filepath",url);
            //删除
            visibleDelete();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //变更“企业资质”时控制【录入卷烟经营起始日期】的显隐
        if (KEY_EP_QUALIFICATION.equals(e.getProperty().getName())) {
            // Only the first change in the set is read; the values "1" and "2" show the tobacco
            // date panel and any other value hides it.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if ("1".equals(newValue) || "2".equals(newValue)) {
                this.getView().setVisible(Boolean.TRUE, KEY_TOBACCO_DATE);
            } else {
                this.getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
            }
        } else if (KEY_EP_DEFAULTEQUIPMENT.equals(e.getProperty().getName())) {
            // A new default device refreshes the terminal field against a freshly loaded
            // organization, with the final flag false rather than the true used during initData.
            DynamicObject orgDynamicObject = getCurrentEditOrg();
            EquipmentUtil.showOrgEditTerminalNo(this, (String) e.getChangeSet()[0].getNewValue(), (String) getModel().getValue(TAX_NO), "defaultterminal",
                    orgDynamicObject, false);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(KEY_INVOICE_SETTING_ADD)) {
            openInvoiceSettingView(true);
        } else if (key.equals(KEY_INVOICE_SETTING_EDIT)) {
            openInvoiceSettingView(false);
        } else if (key.equals(KEY_INVOICE_SETTING_DELETE)) {
            deleteInvoiceSetting();
        } else if (key.equals(KEY_INVOICE_SETTING_DEFAULT)) {
            setInvoiceSettingDefault();
        } else if ("deletefile".equals(key)) {
            IDataModel model = this.getModel();
            String filePath = (String) model.getValue("filepath");
            if (StringUtils.isNotBlank(filePath)) {
                FileServiceFactory.getAttachmentFileService().delete(filePath);
                model.setValue("filename", null);
                model.setValue("filepath", null);
                visibleDelete();
            }
        }
    }

    /**
     * The delete-file button is visible exactly when a file name is present.
     */
    private void visibleDelete() {
        Object fileName = getModel().getValue("filename");
        if (StringUtils.isBlank(fileName)) {
            this.getView().setVisible(Boolean.FALSE, "deletefile");
        } else {
            this.getView().setVisible(Boolean.TRUE, "deletefile");
        }
    }

    /**
     * Refuses when at most one seller setting exists for the tax number, so at least one remains.
     * Otherwise it asks for confirmation, and confirmCallBack performs the deletion.
     */
    private void deleteInvoiceSetting() {
        QFilter addrFilter = new QFilter("taxno", "=", getModel().getValue(TAX_NO));
        DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting", "id", addrFilter.toArray());
        if (settings.length <= 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少保留一条销方信息", "OrgEditPlugin_32", "imc-bdm-formplugin"), 2000);
            return;
        }
        ViewUtil.openNormalConfirm(this, ResManager.loadKDString("是否确认删除?", "OrgEditPlugin_33", "imc-bdm-formplugin"), KEY_INVOICE_SETTING_DELETE);
    }

    /**
     * Makes the first selected row the only default. Every setting with the current tax number is
     * set to "0", then the chosen one is saved as "1". The page then refreshes and reloads in edit
     * mode.
     */
    private void setInvoiceSettingDefault() {
        EntryGrid entryGrid = this.getControl("sim_invoice_setting");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条销方信息", "OrgEditPlugin_43", "imc-bdm-formplugin"), 2000);
            return;
        }
        Object setId = this.getModel().getValue("setId", rows[0]);
        QFilter addrFilter = new QFilter("taxno", "=", getModel().getValue(TAX_NO));
        DynamicObject[] load = BusinessDataServiceHelper.load("sim_invoice_setting", "ischeck", addrFilter.toArray());
        for (DynamicObject obj : load) {
            obj.set("ischeck", "0");
        }
        SaveServiceHelper.update(load);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(setId, "sim_invoice_setting");
        obj.set("ischeck", "1");
        ImcSaveServiceHelper.save(obj);
        this.getView().invokeOperation("refresh");
        initData(Long.valueOf(getPageCache().get(EDIT_ORGID)), true);
        this.getView().showSuccessNotification(ResManager.loadKDString("设置默认成功", "OrgEditPlugin_34", "imc-bdm-formplugin"));
    }

    /**
     * Fills the seller grid from settings with the current tax number, sorted by ischeck
     * descending so a default appears first. Row i of the grid holds result i, with the id kept in
     * setId and ischeck shown as localized yes or no text. With no results the panel is hidden.
     */
    private void initAddr() {
        QFilter addrFilter = new QFilter("taxno", "=", getModel().getValue(TAX_NO));
        String fields = "id,taxno,invoiceaddr,openuserbank,ischeck,shop_referred,shop_no,filter,filter_tag";
        DynamicObjectCollection sellerAddrList = QueryServiceHelper.query("sim_invoice_setting", fields, addrFilter.toArray(), " ischeck desc");
        if (sellerAddrList.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, KEY_SELLER_ADDR_FLEX);
            return;
        }
        boolean isDefaultExists = false;
        int length = sellerAddrList.size();
        for (int i = 0; i < length; i++) {
            this.getModel().createNewEntryRow("sim_invoice_setting");
            this.getModel().setValue("invoiceaddr", sellerAddrList.get(i).get("invoiceaddr"), i);
            this.getModel().setValue("openuserbank", sellerAddrList.get(i).get("openuserbank"), i);
            this.getModel().setValue("shop_referred", sellerAddrList.get(i).get("shop_referred"), i);
            this.getModel().setValue("shop_no", sellerAddrList.get(i).get("shop_no"), i);
            this.getModel().setValue("setId", sellerAddrList.get(i).get("id"), i);
            this.getModel().setValue("filter_tag", sellerAddrList.get(i).get("filter_tag"), i);
            this.getModel().setValue("ischeck", "1".equals(sellerAddrList.get(i).get("ischeck")) ? ResManager.loadKDString("是", "OrgEditPlugin_0", "imc-bdm-formplugin") :
                    ResManager.loadKDString("否", "OrgEditPlugin_35", "imc-bdm-formplugin"), i);
            if ("1".equals(sellerAddrList.get(i).get("ischeck") + "")) {
                isDefaultExists = true;
            }
        }
        // With no stored default, the first row is displayed as the default and that choice is
        // also persisted to the database.
        if (!isDefaultExists && length > 0) {
            this.getModel().setValue("ischeck", ResManager.loadKDString("是", "OrgEditPlugin_0", "imc-bdm-formplugin"), 0);
            DynamicObject main = BusinessDataServiceHelper.loadSingle(sellerAddrList.get(0).get("id"), "sim_invoice_setting");
            main.set("ischeck", "1");
            SaveServiceHelper.update(new DynamicObject[]{main});
        }
        this.getView().updateView();
    }

    /**
     * Querying header fields through the entry path returns one row per used-name entry. The form
     * entry is emptied first so repeated initData calls do not duplicate rows, and rows with an
     * empty name are skipped.
     */
    private void fillUsedName(DynamicObject orgDynamicObject) {
        QFilter filter = new QFilter("id", "=", DynamicObjectUtil.getDynamicObjectLongValue(orgDynamicObject.get("epinfo")));
        DynamicObjectCollection collect = QueryServiceHelper.query("bdm_enterprise_baseinfo",
                "usednameentry.used_name as used_name,usednameentry.used_name_date as used_name_date",
                filter.toArray());
        this.getModel().deleteEntryData("usednameentry");
        for (DynamicObject obj : collect) {
            String usedName = obj.getString("used_name");
            if (StringUtils.isNotEmpty(usedName)) {
                int attachIndex = this.getModel().createNewEntryRow("usednameentry");
                this.getModel().setValue("used_name", obj.get("used_name"), attachIndex);
                this.getModel().setValue("used_name_date", obj.get("used_name_date"), attachIndex);
            }
        }
    }

    /**
     * 将页面上的扩展字段值写回实体
     *
     * @param orgDynamicObject 目标实体
     */
    private void fillIsvField(DynamicObject orgDynamicObject, String entityKey) {
        List<String> fieldList = MetadataUtil.getIsvEntityItems(entityKey);
        for (String field : fieldList) {
            try {
                Control control = this.getView().getControl(field);
                if (control != null) {
                    orgDynamicObject.set(field, this.getModel().getValue(field));
                }
            } catch (Exception e) {
                LOGGER.info("扩展字段设置错误{},{}", entityKey, field);
            }
        }
    }

    /**
     * Reverse of fillIsvField: copies each extension field with a control on this form from the
     * object into the model, logging and skipping any that fail.
     */
    private void loadIsvField(DynamicObject orgDynamicObject, String entityKey) {
        List<String> fieldList = MetadataUtil.getIsvEntityItems(entityKey);
        for (String field : fieldList) {
            try {
                Control control = this.getView().getControl(field);
                if (control != null) {
                    this.getModel().setValue(field, orgDynamicObject.get(field));
                }
            } catch (Exception e) {
                LOGGER.info("扩展字段设置错误{},{}", entityKey, field);
            }
        }
    }

    /**
     * Add sends only the tax number. Edit also sends the first selected row's id, fields and a
     * boolean default flag taken from the displayed yes or no text. Edit with no selection
     * therefore opens the dialog like add. The closed callback id is SIM_INVOICE_SETTING.
     */
    private void openInvoiceSettingView(boolean isAdd) {
        Map<String, Object> customParams = new HashMap<>(8);
        if (!isAdd) {
            EntryGrid entryGrid = this.getControl("sim_invoice_setting");
            int[] rows = entryGrid.getSelectRows();
            if (rows.length != 0) {
                Object setId = this.getModel().getValue("setId", rows[0]);
                customParams.put("id", setId);
                customParams.put("invoiceaddr", this.getModel().getValue("invoiceaddr", rows[0]));
                customParams.put("openuserbank", this.getModel().getValue("openuserbank", rows[0]));
                customParams.put("shop_referred", this.getModel().getValue("shop_referred", rows[0]));
                customParams.put("shop_no", this.getModel().getValue("shop_no", rows[0]));
                customParams.put("filter_tag", this.getModel().getValue("filter_tag", rows[0]));
                customParams.put("ischeck", getYesText().equals(this.getModel().getValue("ischeck", rows[0])));
            }
        }
        // The tax number comes from currentTaxNo, cached at the last initData, not from the
        // possibly edited model field.
        customParams.put(TAX_NO, this.getPageCache().get("currentTaxNo"));
        ViewUtil.openDialog(this, customParams, SIM_INVOICE_SETTING, SIM_INVOICE_SETTING);
    }


    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Fires about 800 ms after initCustomView and sends the false flag to the custom view.
        if (CLIENT_CALL_BACK_DISABLE_CUSTOM_VIEW.equals(e.getName())) {
            OrgEditControl.sendToCustomViewDisableView(this, false);
        }

    }

    /**
     * 去除字段前后空格
     */
    private void formatData() {
        for (String formatDatum : FORMAT_DATA) {
            Object value = getModel().getValue(formatDatum);
            if (value != null) {
                getModel().setValue(formatDatum, value.toString().trim());
            }
        }
    }

}
