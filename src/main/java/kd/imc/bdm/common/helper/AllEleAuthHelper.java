/*
 * Manages a tenant's digital-invoice authorization. saveAuthAndEpInfo sends an activation code, or
 * the stored credentials when no code is given, to the remote tenant/auth service. It stores the
 * returned credentials as JSON in parameter configuration, then creates or updates an enterprise
 * and a digital-invoice account for each returned company, recording failures per thread for
 * getDescription. Other methods find enterprises still to be activated, ask the service to mail
 * activation codes and then flag those enterprises, classify accounts by comma-separated default
 * business, and register a default account remotely.
 */
package kd.imc.bdm.common.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleActiveProcessDTO;
import kd.imc.bdm.common.dto.allele.TenantAuthDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.RequestUtils;

/**
 * 数电租户授权：激活码导入、授权企业与数电账号同步、激活邮件、默认账号
 */
public class AllEleAuthHelper {
    /**
     * The configuration type and key under which the credentials JSON is stored; saveTenantAuth,
     * getStoredTenantAuth and isTenantAuthed all use this same pair.
     */
    private static final String CONFIG_TYPE = "bdm_allele_auth";
    private static final String CONFIG_KEY = "tenantauth";
    /**
     * 默认业务：1 开票(出项)，2 收票(进项)
     */
    private static final String OUTPUT_BUSINESS = "1";
    private static final String INPUT_BUSINESS = "2";
    /**
     * 账号类型：2 仅收票
     */
    private static final String ONLY_RECEIVE_ACCOUNT = "2";
    /**
     * Holds the failure text of the last import on this thread. It starts empty and each
     * saveAuthAndEpInfo call overwrites it, so getDescription must run on the same thread
     * afterwards.
     */
    private static final ThreadLocal<String> DESCRIPTION = ThreadLocal.withInitial(() -> "");

    /**
     * 以激活码(为空时以已保存的租户授权)向发票云获取授权，保存授权企业与数电账号
     */
    public static AllEleActiveProcessDTO saveAuthAndEpInfo(String activeCode) {
        JSONObject request = new JSONObject();
        request.put("tenantName", RequestContext.get().getTenantInfo().getName());
        // A non-blank code is trimmed and sent alone; otherwise the stored credentials are sent
        // instead, so a re-import without a code reuses the existing authorization.
        if (StringUtils.isNotBlank(activeCode)) {
            request.put("activeCode", activeCode.trim());
        } else {
            request.put("tenantAuth", getStoredTenantAuth());
        }
        MsgResponse response = RequestUtils.doRequest(UUID.randomUUID().toString(), "tenant/auth", request);
        // Any error code other than success throws a business exception carrying the service's
        // message before anything is saved.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            throw new KDBizException(response.getErrorMsg());
        }
        JSONObject data = JSON.parseObject(response.getRespData());
        TenantAuthDTO tenantAuth = data.getObject("tenantAuth", TenantAuthDTO.class);
        // Each company's account below receives these same credentials.
        saveTenantAuth(tenantAuth);
        JSONArray companies = data.getJSONArray("companies");
        int success = 0;
        StringBuilder failed = new StringBuilder();
        for (int i = 0; i < companies.size(); i++) {
            JSONObject company = companies.getJSONObject(i);
            // A company missing its tax number or name is skipped and recorded with its 1-based
            // position instead of failing the whole import; for example, the third entry is
            // reported as 3.
            if (StringUtils.isBlank(company.getString("taxNo")) || StringUtils.isBlank(company.getString("name"))) {
                failed.append(String.format(ResManager.loadKDString("第%s条企业缺少税号或名称；", "AllEleAuthHelper_0", "imc-bdm-common"), i + 1));
                continue;
            }
            saveCompany(tenantAuth, company);
            success++;
        }
        // Replaces any earlier text, so an import with no skipped companies leaves an empty
        // description.
        DESCRIPTION.set(failed.toString());
        // The total counts every listed company, including skipped ones; for example, 5 listed
        // with 1 skipped gives total 5 and success 4.
        return new AllEleActiveProcessDTO(companies.size(), success);
    }

    /**
     * Prefers the JSON saved in parameter configuration. Otherwise it copies the credentials from
     * an account that has a client id; if no such account exists, it returns an object whose
     * fields are all null.
     */
    private static TenantAuthDTO getStoredTenantAuth() {
        String stored = ImcConfigUtil.getValue(CONFIG_TYPE, CONFIG_KEY);
        if (StringUtils.isNotBlank(stored)) {
            return JSON.parseObject(stored, TenantAuthDTO.class);
        }
        DynamicObject account = QueryServiceHelper.queryOne("bdm_einvoice_account", "clientid,clientsecret,encryptkey,tenantno",
                QFilter.isNotNull("clientid").toArray());
        TenantAuthDTO tenantAuth = new TenantAuthDTO();
        if (account != null) {
            tenantAuth.setClientId(account.getString("clientid"));
            tenantAuth.setClientSecret(account.getString("clientsecret"));
            tenantAuth.setEncKey(account.getString("encryptkey"));
            tenantAuth.setTenantNo(account.getString("tenantno"));
        }
        return tenantAuth;
    }

    /**
     * Updates the single configuration row for this type and key, creating it on first use, and
     * replaces its value with the full credentials JSON.
     */
    private static void saveTenantAuth(TenantAuthDTO tenantAuth) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle("invsm_param_configuration", "id,config_value",
                new QFilter("config_type", "=", CONFIG_TYPE).and("config_key", "=", CONFIG_KEY).toArray());
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
            config.set("config_type", CONFIG_TYPE);
            config.set("config_key", CONFIG_KEY);
        }
        config.set("config_value", JSON.toJSONString(tenantAuth));
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    /**
     * Upserts by tax number. The enterprise name is refreshed from the response on every import,
     * and the account row is linked to that enterprise and overwritten with the tenant credentials
     * and the company unit number.
     */
    private static void saveCompany(TenantAuthDTO tenantAuth, JSONObject company) {
        String taxNo = company.getString("taxNo");
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "id,number,name",
                new QFilter("number", "=", taxNo).toArray());
        if (enterprise == null) {
            enterprise = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
            enterprise.set("number", taxNo);
        }
        enterprise.set("name", company.getString("name"));
        SaveServiceHelper.save(new DynamicObject[]{enterprise});

        DynamicObject account = BusinessDataServiceHelper.loadSingle("bdm_einvoice_account",
                "id,taxno,epinfo,companyouno,clientid,clientsecret,encryptkey,tenantno,entryentity.account,"
                        + "entryentity.isenable,entryentity.logintype,entryentity.accounttype,entryentity.drawer",
                new QFilter("taxno", "=", taxNo).toArray());
        if (account == null) {
            account = BusinessDataServiceHelper.newDynamicObject("bdm_einvoice_account");
            account.set("taxno", taxNo);
        }
        account.set("epinfo", enterprise);
        account.set("companyouno", company.getString("companyOuNo"));
        account.set("clientid", tenantAuth.getClientId());
        account.set("clientsecret", tenantAuth.getClientSecret());
        account.set("encryptkey", tenantAuth.getEncKey());
        account.set("tenantno", tenantAuth.getTenantNo());
        DynamicObjectCollection items = account.getDynamicObjectCollection("entryentity");
        JSONArray accounts = company.getJSONArray("accounts");
        // A null accounts array leaves the existing entries untouched, and entries missing from
        // the response are kept, never removed.
        for (int i = 0; accounts != null && i < accounts.size(); i++) {
            JSONObject remote = accounts.getJSONObject(i);
            // Matches an existing entry by account number, or adds a new entry with enabled set to
            // "1" and login type "1". Existing entries keep their enabled flag and login type,
            // while account type and drawer are refreshed for both.
            DynamicObject item = items.stream().filter(row -> remote.getString("account").equals(row.getString("account")))
                    .findFirst().orElseGet(() -> {
                        DynamicObject row = items.addNew();
                        row.set("account", remote.getString("account"));
                        row.set("isenable", "1");
                        row.set("logintype", "1");
                        return row;
                    });
            item.set("accounttype", remote.getString("accountType"));
            item.set("drawer", remote.getString("drawer"));
        }
        SaveServiceHelper.save(new DynamicObject[]{account});
    }

    /**
     * 最近一次导入未成功的明细
     */
    public static String getDescription() {
        return DESCRIPTION.get();
    }

    /**
     * True once credentials have been saved to parameter configuration, which every successful
     * saveAuthAndEpInfo call does.
     */
    public static boolean isTenantAuthed() {
        return StringUtils.isNotBlank(ImcConfigUtil.getValue(CONFIG_TYPE, CONFIG_KEY));
    }

    /**
     * Checks the account table instead: true when any account row has a client id, the same rows
     * getStoredTenantAuth falls back on.
     */
    public static boolean isListExistAuthInfo() {
        return QueryServiceHelper.exists("bdm_einvoice_account", QFilter.isNotNull("clientid").toArray());
    }

    /**
     * 可申请激活的企业：尚无数电账号且未发送过激活邮件
     */
    public static Set<Long> needShowEpIdSet() {
        // Collects the tax numbers of all existing accounts; an enterprise whose number appears
        // here is treated as activated.
        Set<String> activated = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("bdm_einvoice_account", "taxno", null)) {
            activated.add(account.getString("taxno"));
        }
        // A LinkedHashSet keeps the enterprise ids in query order and drops duplicates.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject enterprise : QueryServiceHelper.query("bdm_enterprise_baseinfo", "id,number",
                new QFilter("isallsendemail", "=", Boolean.FALSE).toArray())) {
            if (!activated.contains(enterprise.getString("number"))) {
                ids.add(enterprise.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 请求发票云向邮箱发送企业的激活码
     */
    public static MsgResponse sendAuthEmail(String email, List<String> taxNos) {
        JSONObject request = new JSONObject();
        request.put("email", email);
        request.put("taxNos", taxNos);
        request.put("tenantName", RequestContext.get().getTenantInfo().getName());
        // Unlike the other remote calls here, this one does not check the error code; the caller
        // receives the response as is.
        return RequestUtils.doRequest(UUID.randomUUID().toString(), "tenant/authemail", request);
    }

    /**
     * Flags the enterprises with these tax numbers so needShowEpIdSet no longer offers them; a tax
     * number with no enterprise simply matches nothing.
     */
    public static void markEnterpriseIsAllSendEmail(List<String> taxNos) {
        DynamicObject[] enterprises = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "id,isallsendemail",
                new QFilter("number", "in", taxNos).toArray());
        for (DynamicObject enterprise : enterprises) {
            enterprise.set("isallsendemail", Boolean.TRUE);
        }
        SaveServiceHelper.save(enterprises);
    }

    public static boolean isOutputBusiness(String defaultBusiness) {
        return businesses(defaultBusiness).contains(OUTPUT_BUSINESS);
    }

    public static boolean isInputBusiness(String defaultBusiness) {
        return businesses(defaultBusiness).contains(INPUT_BUSINESS);
    }

    /**
     * Splits on commas without trimming, so "1,2" gives "1" and "2", but "1, 2" gives " 2", which
     * does not count as receiving business. A blank value gives an empty list.
     */
    private static List<String> businesses(String defaultBusiness) {
        return Arrays.asList(StringUtils.isBlank(defaultBusiness) ? new String[0] : defaultBusiness.split(","));
    }

    /**
     * Issuing needs output business and an account type other than receive-only "2"; a null type
     * does not count as receive-only.
     */
    public static boolean isOutputAccount(String defaultBusiness, String accountType) {
        return isOutputBusiness(defaultBusiness) && !ONLY_RECEIVE_ACCOUNT.equals(accountType);
    }

    /**
     * Decides by default business alone; the account type argument does not affect the result.
     */
    public static boolean isInputAccount(String defaultBusiness, String accountType) {
        return isInputBusiness(defaultBusiness);
    }

    /**
     * 向发票云登记企业某项业务的默认数电账号
     */
    public static void setDefault(TenantAuthDTO tenantAuth, String account, String companyOuNo, String defaultBusiness) {
        // Converts the credentials to a JSON object and adds the account fields beside them, so
        // the request carries clientId, clientSecret, encKey and tenantNo at the top level.
        JSONObject request = (JSONObject) JSON.toJSON(tenantAuth);
        request.put("account", account);
        request.put("companyOuNo", companyOuNo);
        request.put("defaultBusiness", defaultBusiness);
        MsgResponse response = RequestUtils.doRequest(UUID.randomUUID().toString(), "tenant/setdefault", request);
        // As in the import, any non-success error code throws with the service's message.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            throw new KDBizException(response.getErrorMsg());
        }
    }
}
