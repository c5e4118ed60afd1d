/*
 * Static helpers for an organization and enterprise edit form. They push company search results
 * and enable or disable events to a custom title-query control, and they check the enterprise
 * name, tax number and leqi channel fields before a save. They also start leqi initialization and
 * copy organization names and numbers from the organization structure. The page cache is the
 * shared state: the query stores the typed name and a company map there, and the disable call
 * reads that name back. The name and tax-number checks skip their duplicate lookup when the value
 * equals the cached current value, and every check reports failure only by throwing
 * KDBizException.
 */
package kd.imc.bdm.formplugin.org.control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.formplugin.enterpriseinfo.EnterpriseInfoBindPlugin;
import kd.imc.bdm.lqpt.service.TaxpayerService;

public class OrgEditControl {

    /**
     * Used only by updateOrgNameAndNumber, which logs failures here instead of throwing them.
     */
    private static final Log log = LogFactory.getLog(OrgEditControl.class);

    /*自定义输入框属性参数值*/
    private static final String CUSTOM_EVENT = "eventkey";
    /*自定义输入框属性参数值*/
    public static final String EVENT_QUERY_TITLE = "queryTitle";
    /*自定义输入框编码*/
    public static final String CUSTOM_VIEW_KEY_QUERY_TITLE = "epnamequery";

    /**
     * Loaded once when the class initializes. The template takes a field label as %1$s and a
     * maximum length as %2$s, and checkTaxName fills it with the enterprise-name label and 100.
     */
    private static final String GBK_LEN_ERR_MSG_TEMPLATE = getGbkLenErrMsgTemplate();
    private static final String getGbkLenErrMsgTemplate() {
        return ResManager.loadKDString("%1$s长度不能超过%2$s（一个汉字2个字符长度）",
                "OrgEditControl_14",
                "imc-bdm-formplugin", new Object[0]);
    }

    public static final String INPUT_NAME = "epname";
    public static final String ELE_SCHEDULE = "eleschedule";
    private static final String CACHE_COMPANY = "cache_company";
    public static final String CURRENT_TAX_NAME = "currentTaxName";
    public static final String CURRENT_TAX_NO = "currentTaxNo";
    public static final String LEQI_ACCESS_TAXNO = "accesstaxno";

    /**
     * Queries companies by the typed name, then caches that name and a JSON map of the results. It
     * sends the full result list, a timestamp and the page id to the custom control under the
     * queryTitle event key.
     */
    public static void sendToCustomViewQueryTitle(AbstractFormPlugin formPlugin, String enterpriseName) {
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put(CUSTOM_EVENT, EVENT_QUERY_TITLE);

        formPlugin.getPageCache().put(INPUT_NAME, enterpriseName);
        OpenInvoiceService openInvoiceService = new OpenInvoiceService();
        List<CompanyInfo> companyInfos = openInvoiceService.queryCompany(enterpriseName);
        showDataMap.put("companyInfos", companyInfos);
        // The map is keyed by tax number, so if two results share one tax number the later entry
        // replaces the earlier. The list sent to the control still holds both.
        Map<String, CompanyInfo> map = new HashMap<>(companyInfos.size());
        for (CompanyInfo company : companyInfos) {
            map.put(company.getTaxNo(), company);
        }

        formPlugin.getPageCache().put(CACHE_COMPANY, SerializationUtils.toJsonString(map));

        CustomControl control = formPlugin.getControl(CUSTOM_VIEW_KEY_QUERY_TITLE);
        // The timestamp makes each payload differ from the one before, even when the query and its
        // results repeat.
        showDataMap.put("time", System.currentTimeMillis());
        showDataMap.put("pageId", formPlugin.getView().getPageId());
        control.setData(showDataMap);
    }

    public static void sendToCustomViewDisableView(AbstractFormPlugin formPlugin,
            boolean enable) {
        // Acts only when the cached hasAuth value is exactly "0". Any other value, or no value,
        // sends nothing to the control.
        if ("0".equals(formPlugin.getPageCache().get("hasAuth"))) {
            CustomControl control = formPlugin.getControl(CUSTOM_VIEW_KEY_QUERY_TITLE);
            Map<String, Object> showDataMap = new HashMap<>(4);
            showDataMap.put(CUSTOM_EVENT, enable ? "enable_title" : "disable_title");
            showDataMap.put("time", System.currentTimeMillis());
            // This is the name last stored by sendToCustomViewQueryTitle, or null if no query has
            // run on this page.
            showDataMap.put("buyername", formPlugin.getPageCache().get(INPUT_NAME));
            showDataMap.put("pageId", formPlugin.getView().getPageId());
            control.setData(showDataMap);
        }
    }

    /**
     * Null or empty values always pass. Length is counted in GBK bytes, so a Chinese character
     * counts as 2: a name of 60 Chinese characters measures 120 and fails a limit of 100.
     */
    public static void checkGbkLen(final String fieldValue, Integer maxLen, String msg) {
        if (StringUtils.isNotEmpty(fieldValue) && GBKUtils.getGBKLength(fieldValue) > maxLen) {
            throw new KDBizException(msg);
        }
    }

    /**
     * The checks run in order: blank, then GBK length up to 100, then uniqueness. Uniqueness is
     * checked only when the name differs from the cached currentTaxName, so saving an unchanged
     * name does not clash with its own record.
     */
    public static void checkTaxName(AbstractFormPlugin formPlugin, String enterPriseName) {
        if (StringUtils.isBlank(enterPriseName)) {
            throw new KDBizException(ResManager.loadKDString("请填入企业名称", "OrgEditControl_1",
                    "imc-bdm-formplugin", new Object[0]));
        }
        checkGbkLen(enterPriseName, 100,
                String.format(GBK_LEN_ERR_MSG_TEMPLATE, ResManager.loadKDString("企业名称",
                                "OrgEditControl_2",
                                "imc-bdm-formplugin", new Object[0]),100));
        String currentTaxName = formPlugin.getPageCache().get(CURRENT_TAX_NAME);
        if (!enterPriseName.equals(currentTaxName)) {
            QFilter nameFilter = new QFilter("name", "=", enterPriseName);
            // Any enterprise base-info record with this exact name counts as already bound, and no
            // record is excluded.
            DynamicObject[] ids = BusinessDataServiceHelper.load(
                    "bdm_enterprise_baseinfo", "id", nameFilter.toArray());
            if (null != ids && ids.length > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s已被其他组织绑定，请"
                        + "输入新的企业", "OrgEditControl_15",
                        "imc-bdm-formplugin", new Object[0]), enterPriseName));
            }
        }
    }

    /**
     * Lengths of 15, 16, 17, 18 and 20 are accepted, so a 19-character number is rejected.
     * Uniqueness against bdm_org, through its epinfo.number, is checked only when the number
     * differs from the cached currentTaxNo.
     */
    public static void checkTaxNo(AbstractFormPlugin formPlugin, String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            throw new KDBizException(ResManager.loadKDString("请填入企业税号", "OrgEditControl_4",
                    "imc-bdm-formplugin", new Object[0]));
        }
        int length = taxNo.length();
        if (length != 15 && length != 16 && length != 17 && length != 18 && length != 20) {
            throw new KDBizException(ResManager.loadKDString("税号长度有误，请重新输入"
                            + "(税号长度限制为15,17,18,20位)",
                    "OrgEditControl_5",
                    "imc-bdm-formplugin", new Object[0]));
        }
        String currentTaxNo = formPlugin.getPageCache().get(CURRENT_TAX_NO);
        if (!taxNo.equals(currentTaxNo)) {
            QFilter filter = new QFilter("epinfo.number", "=", taxNo);
            DynamicObject[] ids = BusinessDataServiceHelper.load("bdm_org", "id", filter.toArray());
            if (ids.length > 0) {
                throw new KDBizException(ResManager.loadKDString("该税号已被其他企业绑定，请重"
                                + "新输入", "OrgEditControl_6",
                        "imc-bdm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Checks the leqi fields on the form and writes them onto enInfoDynamicObject. When the issue
     * channel is not a leqi channel and authtype is not "5", it clears those fields and returns
     * without any checks. Otherwise the role, leqi id and role-specific fields are required, a
     * uniqueness or lookup check runs, and a live test request must succeed.
     */
    public static void checkAllEleIssueChannle(AbstractFormPlugin formPlugin,
            DynamicObject enInfoDynamicObject) {
        String issueChannel = (String) formPlugin.getView().getModel().getValue("issuechannel");
        // 非乐企渠道时清空乐企相关信息
        if (!EnterPriseBaseInfoConstant.LQPT_CHANNEL.contains(issueChannel)
                && !"5".equals(formPlugin.getView().getModel().getValue("authtype"))) {
            enInfoDynamicObject.set("accessepinfo", 0);
            enInfoDynamicObject.set("enterpriserole", "");
            enInfoDynamicObject.set("leqiid", "");
            enInfoDynamicObject.set("leqisecret", "");
            return;
        }
        String enterpriseRole = (String) formPlugin.getView().getModel().getValue("enterpriserole");
        if(StringUtils.isBlank(enterpriseRole)){
            throw new KDBizException(ResManager.loadKDString("开(收)票渠道为乐企时，企业角色必填",
                    "OrgEditControl_7",
                    "imc-bdm-formplugin", new Object[0]));
        }
        String leqiId = (String) formPlugin.getView().getModel().getValue("leqiid");
        if(StringUtils.isBlank(leqiId)){
            throw new KDBizException(ResManager.loadKDString("开(收)票渠道为乐企时，乐企ID必填",
                    "OrgEditControl_8",
                    "imc-bdm-formplugin", new Object[0]));
        }
        String leqiSecret = (String) formPlugin.getView().getModel().getValue("leqisecret");
        // A secret is required only for role "1". Role "2" needs the access unit's tax number
        // instead.
        if("1".equals(enterpriseRole) && StringUtils.isBlank(leqiSecret)){
            throw new KDBizException(ResManager.loadKDString("开(收)票渠道为乐企企业角色为接入单位时，乐企密钥必填",
                    "OrgEditControl_9",
                    "imc-bdm-formplugin", new Object[0]));
        }
        String accessTaxNo = (String) formPlugin.getView().getModel().getValue("accesstaxno");
        if("2".equals(enterpriseRole) && StringUtils.isBlank(accessTaxNo)){
            throw new KDBizException(ResManager.loadKDString("开(收)票渠道为乐企企业角色为使用单位时，对应接入单位税号必填",
                    "OrgEditControl_10",
                    "imc-bdm-formplugin", new Object[0]));
        }
        String taxNo = (String) formPlugin.getView().getModel().getValue("taxno");

        // For role "1", another role-1 enterprise may not use the same leqi id. A record whose
        // number equals this form's taxno is treated as itself and allowed. The access unit link
        // is then set to 0.
        if("1".equals(enterpriseRole)){
            QFilter qFilter = new QFilter("leqiid", "=", leqiId).and("enterpriserole", "=", "1");
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo","number", qFilter.toArray());
            if(epInfo != null && !epInfo.getString("number").equals(taxNo)){
                throw new KDBizException(ResManager.loadKDString("该乐企id已存在对应接入企业",
                        "OrgEditControl_11",
                        "imc-bdm-formplugin", new Object[0]));
            }else {
                enInfoDynamicObject.set("accessepinfo", 0);
            }
        }else if("2".equals(enterpriseRole)) {
            // For role "2", the access tax number must match an existing role-1 enterprise. Its
            // primary key is linked as the access unit, and the local secret is blanked.
            QFilter qFilter = new QFilter("number", "=", accessTaxNo).and("enterpriserole", "=", "1");
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                    "number", qFilter.toArray());
            if(epInfo == null ){
                throw new KDBizException(ResManager.loadKDString("该对应接入单位税号不存在，请重新输入",
                        "OrgEditControl_12",
                        "imc-bdm-formplugin", new Object[0]));
            }else {
                //对应的接入企业
                enInfoDynamicObject.set("accessepinfo", epInfo.getPkValue());
                leqiSecret = "";
            }
        }else{
            // Reached for any role other than "1" or "2". Blank roles were already rejected above.
            throw new KDBizException(ResManager.loadKDString("企业角色错误",
                    "OrgEditControl_13",
                    "imc-bdm-formplugin", new Object[0]));
        }

        // These values must be set before the test request, because requestTest reads the leqi id,
        // secret and access-unit id back from this object.
        enInfoDynamicObject.set("enterpriserole", enterpriseRole);
        enInfoDynamicObject.set("leqiid", leqiId);
        enInfoDynamicObject.set("leqisecret", leqiSecret);
        TaxpayerService taxpayerService = new TaxpayerService();
        // The access-unit id is passed as a long: 0 for role "1", or the linked key for role "2".
        // Any KDException is rethrown as KDBizException.
        try {
            //验证乐企接入信息
            taxpayerService.requestTest(taxNo, DynamicObjectUtil.getDynamicObjectLongValue(enInfoDynamicObject.get(
                    "accessepinfo")) ,
                    enInfoDynamicObject.getString("leqiid"),
                    enInfoDynamicObject.getString("leqisecret"),
                    issueChannel);
        } catch (KDException e) {
            String message = e.getMessage();
            String tipMsg = ResManager.loadKDString(
                    "输入的纳税人识别号/统一社会信用代码与登录的纳税人识别号/统一社会信用代码不一致",
                    "OrgEditControl_0",
                    "imc-bdm-formplugin", new Object[0]);
            // When the service reports that the entered and logged-in tax numbers differ, the
            // message is replaced with one saying the leqi id does not belong to this tax number.
            // Other messages pass through unchanged.
            if(StringUtils.isNotBlank(message) && message.contains(tipMsg)){
                message = ResManager.loadKDString(
                        "当前填写的乐企ID不属于当前税号，请填写正确的乐企ID信息",
                        "OrgEditControl_16",
                        "imc-bdm-formplugin", new Object[0]);
            }
            throw new KDBizException(message);
        }

    }

    /**
     * Runs the taxpayer initialization for the tax number and role. It then removes the cached
     * credit quotas for that number, such as the key "creditQuota_" plus the tax number.
     */
    public static void initLqptInfo(String taxNo,String enterpriseRole) {

        TaxpayerService taxpayerService = new TaxpayerService();

        taxpayerService.init(taxNo,enterpriseRole);

        CacheHelper.remove("creditQuota_"+taxNo);
        CacheHelper.remove("totalCreditQuota_"+taxNo);
    }

    /**
     * Copies the organization name and number from bos_org_structure onto the form and the bdm_org
     * record with the same id. An EnterpriseInfoBindPlugin form uses the orgname and orgcode
     * fields, and any other form uses name and number. Every exception is logged and swallowed, so
     * the caller continues either way.
     */
    public static void updateOrgNameAndNumber(AbstractFormPlugin formPlugin,Object orgId) {

        try {
            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
                    "org.name, org.number", new QFilter("org.id", "=",orgId).toArray());

            // With no structure row for this id, neither the form nor the record is touched.
            if (bosOrg == null)
                return;

            String bosOrgName = bosOrg.getString("org.name");
            String bosOrgNumber = bosOrg.getString("org.number");
            String bdmOrgName = (String) formPlugin.getView().getModel().getValue(formPlugin instanceof EnterpriseInfoBindPlugin ? "orgname" : "name");
            String bdmOrgNumber = (String) formPlugin.getView().getModel().getValue(formPlugin instanceof EnterpriseInfoBindPlugin ? "orgcode" : "number");
            // When both the name and the number already match, nothing is written and no save
            // happens.
            if (bdmOrgName.equals(bosOrgName) && bosOrgNumber.equals(bdmOrgNumber)) {
                return;
            }
            if (formPlugin instanceof EnterpriseInfoBindPlugin) {
                formPlugin.getView().getModel().setValue("orgname", bosOrgName);
                formPlugin.getView().getModel().setValue("orgcode", bosOrgNumber);
            } else {
                formPlugin.getView().getModel().setValue("name", bosOrgName);
                formPlugin.getView().getModel().setValue("number", bosOrgNumber);
            }

            // The stored record is updated after the form values, so that the saved data matches
            // the structure too.
            DynamicObject bdmOrg = BusinessDataServiceHelper.loadSingle(
                    "bdm_org", String.join(",", "number", "name"), new QFilter("id", "=",orgId).toArray());

            bdmOrg.set("name", bosOrgName);
            bdmOrg.set("number", bosOrgNumber);
            ImcSaveServiceHelper.update(bdmOrg);
        } catch (Exception e) {
            log.error("查询组织名称错误", e);
        }
    }

}
