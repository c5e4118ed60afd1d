/*
 * Lets a user link an organization to a new enterprise base record and saves it.
 * afterCreateNewData fills the org fields from the form's show parameters. A custom HTML search
 * control drives the lookup: queryTitle requests a client callback, and queryBuyerTitle then binds
 * matching companies back to the control; updateBuyerTaxNo copies the chosen tax number and name.
 * Upload events record the business licence file name, size and path. The save button validates
 * input and, in one transaction, creates the base info, links the org, and saves qualification,
 * invoice setting and permission data; the page cache carries the typed name between customEvent
 * and the save.
 */
package kd.imc.bdm.formplugin.enterpriseinfo;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.MetadataUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.org.control.OrgEditControl;

/**
 * 企业信息关联
 */
public class EnterpriseInfoBindPlugin extends AbstractFormPlugin implements UploadListener {
    /**
     * Key of the custom search control; it is also passed as the client callback name, which is
     * how clientCallBack recognises its own callback.
     */
    private static final String customControlKey = "epnamequery";
    private static final Log LOGGER = LogFactory.getLog(EnterpriseInfoBindPlugin.class);
    //输入的名称

    private static final String INPUT_NAME = "input_name";
    //企业资质
    private static final String KEY_EP_QUALIFICATION = "epqualification";
    //卷烟日期
    private static final String KEY_TOBACCO_DATE = "tobaccodate";

    /**
     * Start date of the tobacco qualification; saveEpQualification requires it when the
     * qualification is a tobacco mark.
     */
    private static final String KEY_TOBACCO_START_DATE = "tobaccostartdate";

    /**
     * End date of the tobacco qualification; it is saved as given, and null is accepted.
     */
    private static final String KEY_TOBACCO_END_DATE = "tobaccoenddate";

    /**
     * Copies parentName, number, name and orgId from the caller's custom params into the model. It
     * hides the tobacco date panel until propertyChanged sees qualification "1" or "2", and syncs
     * the delete button with the file name.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"epname"});
        initCustomControl();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object parentName = customParams.get("parentName");
        Object number = customParams.get("number");
        Object name = customParams.get("name");
        Object orgId = customParams.get("orgId");
        IDataModel model = this.getModel();
        model.setValue("orgcode", number);
        model.setValue("orgname", name);
        model.setValue("parentorg", parentName);
        model.setValue("orgid", orgId);
        getView().setVisible(false, KEY_TOBACCO_DATE);
        visibleDelete();
        OrgEditControl.updateOrgNameAndNumber(this, orgId);
    }

    /**
     * 是否可见删除按钮
     */
    private void visibleDelete() {
        Object fileName = getModel().getValue("filename");
        if (StringUtils.isBlank(fileName)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"deletefile"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"deletefile"});
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        int size = attachInfos.size();
        if (size > 0) {
            IDataModel model = this.getModel();
            Map<String, Object> map = attachInfos.get(0);
            setFileName(model, map);
        }
    }

    /**
     * Builds the displayed name from the file name and its size in KB, rounded half-up to two
     * decimals with no separator, e.g. name "a.pdf" and size 2048 give "a.pdf2.00kb".
     */
    public void setFileName(IDataModel model, Map<String, Object> map) {
        Object fileSize = map.get("size");
        String fileName = String.valueOf(map.get("name"));
        // The 100 character limit is checked on the raw name, before the model is touched.
        if (fileName.length() > 100) {
            throw new KDBizException(ResManager.loadKDString("文件名长度过长", "EnterpriseInfoBindPlugin_1", "imc-bdm-formplugin", new Object[0]));
        }
        // If the map has no size, String.valueOf yields "null" and the BigDecimal constructor
        // throws NumberFormatException.
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(fileSize));
        bigDecimal = bigDecimal.divide(new BigDecimal("1024"), 2, RoundingMode.HALF_UP);
        model.setValue("filename", fileName + bigDecimal + "kb");
        visibleDelete();
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String) urls[0];
            IDataModel model = this.getModel();
            model.setValue("filepath", url);
        }
    }


    /**
     * Hides the control's search icon and styles its input with a bottom border only, then binds
     * these settings to the search control.
     */
    private void initCustomControl() {
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("showSearchIcon", "none");
        showDataMap.put("inputStyle","border: none; border-bottom: 1px solid #999;padding-bottom: 5px;");

        ViewUtil.bindDataToHtml(this, showDataMap, customControlKey);
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        switch (eventName) {
            case "queryTitle":
                this.getModel().setValue("enterprisename", args);
                this.getView().addClientCallBack(customControlKey);
                this.getPageCache().put(INPUT_NAME, args);
                break;
            case "updateBuyerTaxNo":
                confirmEnterprise(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap1", "toolbarap", "advtoolbar", "deletefile");
        this.addClickListeners("upload", "deletefile");
        Button upload = getControl("upload");
        upload.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("deletefile".equals(key)) {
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

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_save".equals(key)) {
            DynamicObjectCollection collect = this.getModel().getEntryEntity("usednameentry");
            for (int i = 0; i < collect.size(); i++) {
                DynamicObject obj = collect.get(i);
                if (StringUtils.isEmpty(obj.getString("used_name"))) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("曾用名第%1$s行名称不能为空", "EnterpriseInfoBindPlugin_16", "imc-bdm-formplugin", new Object[0]), i + 1), 3000);
                    return;
                }
            }
            // The tax number is read before the save because check rejects a number already bound
            // to an org, which holds once this save completes; the later LQPT initialisation needs
            // this value.
            String taxNo = getSafeTaxNo(this.getModel());
            String enterpriseRole = (String) this.getView().getModel().getValue("enterpriserole");
            String issueChannel = (String) getModel().getValue("issuechannel");

            // TX.required runs the save in a transaction. A KDBizException rolls back, shows its
            // message and returns with the form still open. Any other Throwable rolls back and is
            // rethrown as a generic save failure. The view closes only when the save succeeds.
            try (TXHandle tx = TX.required()) {
                try {
                    saveEnterpriseInfo();
                    this.getView().close();
                } catch (KDBizException e) {
                    tx.markRollback();
                    LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", e);
                    this.getView().showErrorNotification(e.getMessage());
                    return;
                } catch (Throwable e) {
                    tx.markRollback();
                    LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", e);
                    throw new KDBizException(ResManager.loadKDString("保存失败", "EnterpriseInfoBindPlugin_3", "imc-bdm-formplugin", new Object[0]));
                }
            }
            // LQPT initialisation runs only for channels in LQPT_CHANNEL, and only after the
            // transaction block has closed without returning.
            if (EnterPriseBaseInfoConstant.LQPT_CHANNEL.contains(issueChannel)) {
                OrgEditControl.initLqptInfo(taxNo, enterpriseRole);
            }

        }
    }

    /**
     * 保存企业资质信息
     */

    private void saveEpQualification(DynamicObject orgDynamicObject){
        Object epQualification = getModel().getValue(KEY_EP_QUALIFICATION);
        Object tobaccoStartDate = getModel().getValue(KEY_TOBACCO_START_DATE);
        Object tobaccoEndDate = getModel().getValue(KEY_TOBACCO_END_DATE);
        if("".equals(epQualification)){
            throw new KDBizException(ResManager.loadKDString("请选择企业资质", "EnterpriseInfoBindPlugin_4", "imc-bdm-formplugin", new Object[0]));
        }
        DynamicObject epBaseInfo = orgDynamicObject.getDynamicObject("epinfo");
        DynamicObject epInfo = TaxUtils.getEpInfoByOrg(orgDynamicObject);
        if(epInfo == null){
            epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
            epInfo.set("epinfo",epBaseInfo.getPkValue());
        }
        if(!TaxUtils.isTobaccoMark((String) epQualification)){
            epInfo.set("tobaccoexpirestarttime",null);
            epInfo.set("tobaccoexpireendtime",null);
        } else {
            if(tobaccoStartDate == null){
                throw new KDBizException(ResManager.loadKDString("请选择卷烟企业启用时间", "EnterpriseInfoBindPlugin_5", "imc-bdm-formplugin", new Object[0]));
            }
            epInfo.set("tobaccoexpirestarttime",tobaccoStartDate);
            epInfo.set("tobaccoexpireendtime",tobaccoEndDate);
        }
        epInfo.set("tobaccomark", epQualification);
        ImcSaveServiceHelper.save(epInfo);
    }

    /**
     * Name, tax number, address/phone and bank account are validated before anything is written.
     * The publicperson length and issue channel checks run after the record is built but still
     * before the first save. Because every save below runs in the caller's transaction, a later
     * exception rolls back the base info and org updates already made.
     */
    private void saveEnterpriseInfo() {
        IDataModel model = this.getModel();
        String enterpriseName = getSafeEnterpriseName(model);
        String taxNo = getSafeTaxNo(model);
        Object safeAddrTel = getSafeAddrTel(model);
        Object safeBankAccount = getSafeBankAccount(model);
        Object authtype = getModel().getValue("authtype");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(model.getValue("orgid"), "bdm_org");
        // Copies ISV extension fields into both the org and the new base info record, using
        // fillIsvField for each.
        fillIsvField(org, "bdm_org");
        DynamicObject eObject = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        fillIsvField(eObject, "bdm_enterprise_baseinfo");
        eObject.set("name", enterpriseName);
        eObject.set("number", taxNo);
        eObject.set("org", org);
        Date now = new Date();
        eObject.set("createtime", now);
        eObject.set("modifytime", now);
        eObject.set("invoiceaddr", safeAddrTel);
        eObject.set("openuserbank", safeBankAccount);
        eObject.set("authtype", authtype);
        eObject.set("isvoucher", getModel().getValue("isvoucher"));
        eObject.set("taxusername", getModel().getValue("taxusername"));
        eObject.set("taxpassword", getModel().getValue("taxpassword"));
        // Used-name rows are copied one by one from the form entry, name and date, into the new
        // record's entry.
        DynamicObjectCollection usednameentry = eObject.getDynamicObjectCollection("usednameentry");
        DynamicObjectCollection collect = this.getModel().getEntryEntity("usednameentry");
        for (int i = 0; i < collect.size(); i++) {
            DynamicObject obj = collect.get(i);
            DynamicObject usedNameObject = usednameentry.addNew();
            usedNameObject.set("used_name", obj.getString("used_name"));
            usedNameObject.set("used_name_date",obj.get("used_name_date"));
        }
        // 营业执照
        Object businessLicenseUrl = model.getValue("filepath");
        // The licence URL is set only when an upload has produced a file path.
        if (null != businessLicenseUrl) {
            eObject.set("businesslicenseurl", businessLicenseUrl);
        }
        String publicPerson = (String) model.getValue("publicperson");
        // The CA seal legal person name is optional, but when present it may be at most 10
        // characters.
        if (!StringUtils.isEmpty(publicPerson)) {
            if (publicPerson.length() > 10) {
                throw new KDBizException(ResManager.loadKDString("CA签章法人名称超长", "EnterpriseInfoBindPlugin_6", "imc-bdm-formplugin", new Object[0]));
            }
            eObject.set("publicperson",publicPerson);
        }

        String issueChannel = (String) getModel().getValue("issuechannel");
        eObject.set("issuechannel", issueChannel);
        // The issue channel check can throw here, before the base info record is saved.
        OrgEditControl.checkAllEleIssueChannle(this, eObject);
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{eObject});
        getModel().setValue("epid", ((DynamicObject) save[0]).getPkValue());
        // Links the org to the saved base info; saveEpQualification reads this epinfo when it
        // creates a new qualification record.
        org.set("epinfo", save[0]);
        org.set("enterprisemainorg", "1");
        //保存企业资质信息
        saveEpQualification(org);
        SaveServiceHelper.update(org);
        //保存发票地址与账户
        saveAddrAndAccount(taxNo, safeAddrTel, safeBankAccount);
        InputPermissionUtils.savePermission(org.getLong("id"));
    }


    /**
     * For each extension field of the entity, copies the model value only if this form has a
     * control with that key. A failure on one field is logged and skipped, so the remaining fields
     * are still copied.
     */
    private void fillIsvField(DynamicObject orgDynamicObject, String entityKey) {
        List<String> fieldList = MetadataUtil.getIsvEntityItems(entityKey);
        for (String field : fieldList) {
            try {
                Control control = getView().getControl(field);
                if (control != null) {
                    orgDynamicObject.set(field, getModel().getValue(field));
                }
            } catch (Exception e) {
                LOGGER.info("扩展字段设置错误{},{}", entityKey, field);
            }
        }
    }




    /**
     * The bank account is required, and its length is measured with GBKUtils.getGBKLength rather
     * than String.length, with a limit of 100.
     */
    private Object getSafeBankAccount(IDataModel model) {
        Object bankaccount = model.getValue("bankaccount");
        if (StringUtils.isBlank(bankaccount)) {
            throw new KDBizException(ResManager.loadKDString("开户行及账号不能为空", "EnterpriseInfoBindPlugin_7", "imc-bdm-formplugin", new Object[0]));
        }
        Integer gbkLength = GBKUtils.getGBKLength(bankaccount.toString());
        if (gbkLength > 100) {
            throw new KDBizException(ResManager.loadKDString("开户行及账号长度过长", "EnterpriseInfoBindPlugin_8", "imc-bdm-formplugin", new Object[0]));
        }
        return bankaccount;
    }

    /**
     * The address/phone is required and must stay within 100 by GBKUtils.getGBKLength, the same
     * rule as the bank account.
     */
    private Object getSafeAddrTel(IDataModel model) {
        Object addrtel = model.getValue("addrtel");
        if (StringUtils.isBlank(addrtel)) {
            throw new KDBizException(ResManager.loadKDString("地址电话不能为空", "EnterpriseInfoBindPlugin_9", "imc-bdm-formplugin", new Object[0]));
        }
        Integer gbkLength = GBKUtils.getGBKLength(addrtel.toString());
        if (gbkLength > 100) {
            throw new KDBizException(ResManager.loadKDString("地址电话长度过长", "EnterpriseInfoBindPlugin_10", "imc-bdm-formplugin", new Object[0]));
        }
        return addrtel;
    }

    /**
     * Validates the raw value, then returns it upper-cased; check also looks up the upper-cased
     * form, so lowercase input still matches stored numbers.
     */
    private String getSafeTaxNo(IDataModel model) {
        String taxNo = (String) model.getValue("taxno");
        check(taxNo);
        return taxNo.toUpperCase();
    }

    /**
     * Uses the model value first and the cached typed text second; the final name must be
     * non-blank and at most 50 characters.
     */
    private String getSafeEnterpriseName(IDataModel model) {
        String enterpriseName = (String) model.getValue("enterprisename");
        if (StringUtils.isBlank(enterpriseName)) {
            enterpriseName = this.getPageCache().get(INPUT_NAME);
        }
        if (StringUtils.isBlank(enterpriseName)) {
            throw new KDBizException(ResManager.loadKDString("请填入企业名称", "EnterpriseInfoBindPlugin_11", "imc-bdm-formplugin", new Object[0]));
        }
        if (enterpriseName.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("企业名称长度过长", "EnterpriseInfoBindPlugin_12", "imc-bdm-formplugin", new Object[0]));
        }
        return enterpriseName;
    }

    /**
     * Every existing invoice setting with this tax number is set to ischeck "0" before a new
     * setting with ischeck "1" is saved, so only the new record is marked for verification.
     * Callers on this path have already rejected blank address and bank values, so the new record
     * is always created.
     */
    private void saveAddrAndAccount(String taxNo, Object addrtel, Object bankaccount) {
        DynamicObject[] invoiceSettings = BusinessDataServiceHelper.load("sim_invoice_setting", "ischeck", new QFilter("taxno", "=", taxNo).toArray());
        if (invoiceSettings.length != 0) {
            for (DynamicObject invoiceSetting : invoiceSettings) {
                //已有的企业设置置为不验真
                invoiceSetting.set("ischeck", "0");
            }
            SaveServiceHelper.save(invoiceSettings);
        }

        if (StringUtils.isNotBlank(addrtel) || StringUtils.isNotBlank(bankaccount)) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
            obj.set("invoiceaddr", addrtel);
            obj.set("openuserbank", bankaccount);
            obj.set("taxno", taxNo);
            //验真
            obj.set("ischeck", "1");
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }

    /**
     * Accepted lengths are 15, 16, 17, 18 and 20, so a 19-character number is rejected. The number
     * is also rejected when any org's base info already carries it.
     */
    private void check(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            throw new KDBizException(ResManager.loadKDString("请填入企业税号", "EnterpriseInfoBindPlugin_13", "imc-bdm-formplugin", new Object[0]));
        }
        int length = taxNo.length();
        if (length != 15 && length != 16 && length != 17 && length != 18 && length != 20) {
            throw new KDBizException(ResManager.loadKDString("税号长度有误，请重新输入", "EnterpriseInfoBindPlugin_14", "imc-bdm-formplugin", new Object[0]));
        }
        QFilter filter = new QFilter("epinfo.number", "=", taxNo.toUpperCase());
        DynamicObject[] ids = BusinessDataServiceHelper.load("bdm_org", "id", filter.toArray());
        if (null != ids && ids.length > 0) {
            throw new KDBizException(ResManager.loadKDString("该税号已被其他企业绑定，请重新输入", "EnterpriseInfoBindPlugin_15", "imc-bdm-formplugin", new Object[0]));
        }
    }

    /**
     * Reads the "tax" and "name" keys from the JSON sent by the search control and writes them to
     * taxno and enterprisename.
     */
    public void confirmEnterprise(String args) {
        JSONObject jsonObject = JSONObject.parseObject(args);
        this.getView().getModel().setValue("taxno", jsonObject.get("tax"));
        this.getView().getModel().setValue("enterprisename", jsonObject.get("name"));
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (customControlKey.equals(e.getName())) {
            String enterprisename = (String) this.getModel().getValue("enterprisename");
            queryBuyerTitle(enterprisename, customControlKey);
        }
    }

    /**
     * Caches the searched name under cacheBuyerName, queries matching companies through
     * OpenInvoiceService, and binds the list to the control with eventkey queryTitle.
     */
    public void queryBuyerTitle(String buyerName, String key) {
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("eventkey", "queryTitle");
        getPageCache().put("cacheBuyerName", buyerName);
        OpenInvoiceService openInvoiceService = new OpenInvoiceService();
        List<CompanyInfo> companyInfos = openInvoiceService.queryCompany(buyerName);
        showDataMap.put("companyInfos", companyInfos);
        ViewUtil.bindDataToHtml(this, showDataMap, key);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        this.getModel().setValue("nextpagedata", SerializationUtils.toJsonString(returnData));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (KEY_EP_QUALIFICATION.equals(e.getProperty().getName())) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if("1".equals(newValue) || "2".equals(newValue)){
                getView().setVisible(Boolean.TRUE, KEY_TOBACCO_DATE);
            }else {
                getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
            }
        }
    }
}
