/*
 * Talks to an SMS gateway configured under bdm_sms_gateway to submit a setting's signature and
 * template for review and to read the results back. submitAndAudit posts both, stores the returned
 * ids in dxqmid and dxnrid, and marks the setting as under review. Later, getAuditResult or
 * querySmsAuditResult fetch results keyed by those ids, and updateSmsSettingStatus copies them
 * onto the setting. Every request goes through call, which adds the account and posts JSON; a
 * missing URL, a non-zero code or an I/O error becomes a KDBizException.
 */
package kd.imc.bdm.common.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.bo.SmsSettingParamBO;
import kd.imc.bdm.common.enums.SmsBillStatusEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.RequestUtils;

/**
 * 短信设置：经短信网关提交签名与模板审核、查询审核结果
 */
public class SmsSettingHelper {
    private static final String CONFIG_TYPE = "bdm_sms_gateway";
    /**
     * 每次最多提交审核的条数
     */
    private static final int MAX_SUBMIT_SIZE = 10;
    /**
     * Gateway review status codes; submitAndAudit writes 1 for both parts when it submits.
     */
    private static final String APPROVED = "2";
    private static final String REJECTED = "3";
    /**
     * Captures the text inside a leading 【...】, e.g. content 【ABC】Your code is 1234 gives the
     * signature ABC; content without that prefix gives no match.
     */
    private static final Pattern SIGNATURE = Pattern.compile("^【([^】]*)】");

    public static SmsSettingParamBO getSmsSettingParam() {
        SmsSettingParamBO param = new SmsSettingParamBO();
        param.setUrl(ImcConfigUtil.getValue(CONFIG_TYPE, "url"));
        param.setAccount(ImcConfigUtil.getValue(CONFIG_TYPE, "account"));
        return param;
    }

    /**
     * 一条短信设置的签名或模板审核结果
     */
    public static Map<String, JSONObject> getAuditResult(DynamicObject setting, SmsSettingParamBO param, String idField,
                                                         String api, String respKey) {
        String id = setting.getString(idField);
        // A blank id becomes an empty list, so no request is sent and the map comes back empty.
        return querySmsAuditResult(param, api, respKey,
                StringUtils.isBlank(id) ? Collections.<String>emptyList() : Collections.singletonList(id));
    }

    /**
     * 按 id 查询审核结果，以 respKey 对应的 id 为键
     */
    public static Map<String, JSONObject> querySmsAuditResult(SmsSettingParamBO param, String api, String respKey, List<String> ids) {
        Map<String, JSONObject> results = new HashMap<>();
        if (ids == null || ids.isEmpty()) {
            return results;
        }
        JSONObject request = new JSONObject();
        request.put("ids", ids);
        JSONArray data = call(param, api, request).getJSONArray("data");
        // A missing data array gives an empty map, and if two items share the same respKey value
        // the later one wins.
        for (int i = 0; data != null && i < data.size(); i++) {
            results.put(data.getJSONObject(i).getString(respKey), data.getJSONObject(i));
        }
        return results;
    }

    /**
     * 依签名与模板的审核结果更新状态：都通过为审核通过，任一驳回为审核不通过
     */
    public static void updateSmsSettingStatus(Map<String, JSONObject> signatureMap, Map<String, JSONObject> moduleMap,
                                              DynamicObject setting) {
        // Either result may be absent, in which case that part's stored status is kept.
        JSONObject signature = signatureMap.get(setting.getString("dxqmid"));
        JSONObject module = moduleMap.get(setting.getString("dxnrid"));
        List<String> reasons = new ArrayList<>();
        if (signature != null) {
            setting.set("dxqm_status", signature.getString("status"));
            if (REJECTED.equals(signature.getString("status"))) {
                reasons.add(signature.getString("reason"));
            }
        }
        if (module != null) {
            setting.set("dxnr_status", module.getString("status"));
            if (REJECTED.equals(module.getString("status"))) {
                reasons.add(module.getString("reason"));
            }
        }
        if (!reasons.isEmpty()) {
            // Both rejections are joined with a full-width semicolon into one failreason.
            setting.set("failreason", String.join("；", reasons));
            setting.set("billstatus", SmsBillStatusEnum.AUDIT_FAIL.getStatusText());
        } else if (APPROVED.equals(setting.getString("dxqm_status")) && APPROVED.equals(setting.getString("dxnr_status"))) {
            setting.set("failreason", "");
            setting.set("billstatus", SmsBillStatusEnum.AUDIT_SUCCESS.getStatusText());
        }
    }

    /**
     * 提交签名(模板内容开头的【签名】)与模板内容审核，状态为审核中
     */
    public static void submitAndAudit(DynamicObject setting) throws Exception {
        SmsSettingParamBO param = getSmsSettingParam();
        String content = setting.getString("formworkcontent");
        // A null content is matched as an empty string, giving an empty signature, while the
        // template request still carries the null content.
        Matcher matcher = SIGNATURE.matcher(content == null ? "" : content);
        JSONObject signature = new JSONObject();
        signature.put("signature", matcher.find() ? matcher.group(1) : "");
        JSONObject module = new JSONObject();
        module.put("content", content);
        module.put("reason", setting.getString("applyreason"));
        // The signature is posted before the template; if either call throws, the save below is
        // not reached, so nothing is persisted.
        setting.set("dxqmid", call(param, param.getSmsSignatureAdd(), signature).getString("sid"));
        setting.set("dxnrid", call(param, param.getSmsModuleAdd(), module).getString("smscode"));
        setting.set("dxqm_status", "1");
        setting.set("dxnr_status", "1");
        setting.set("failreason", "");
        setting.set("billstatus", SmsBillStatusEnum.AUDITTING.getStatusText());
        SaveServiceHelper.save(new DynamicObject[]{setting});
    }

    /**
     * 超过每次可提交条数时提示并返回 true
     */
    public static boolean checkSubmitAuditSize(AbstractFormPlugin plugin, int count) {
        // E.g. a count of 11 shows the message and returns true; 10 or fewer return false with no
        // message.
        if (count > MAX_SUBMIT_SIZE) {
            plugin.getView().showMessage(String.format(ResManager.loadKDString("每次最多提交%s条短信设置审核",
                    "SmsSettingHelper_0", "imc-bdm-common"), MAX_SUBMIT_SIZE));
            return true;
        }
        return false;
    }

    private static JSONObject call(SmsSettingParamBO param, String api, JSONObject request) {
        if (StringUtils.isBlank(param.getUrl())) {
            throw new KDBizException(ResManager.loadKDString("未配置短信网关", "SmsSettingHelper_1", "imc-bdm-common"));
        }
        // Adds the account to the caller's own request object.
        request.put("account", param.getAccount());
        try {
            // Posts to url/api with a fresh random UUID string as the second argument.
            JSONObject response = JSONObject.parseObject(RequestUtils.post(param.getUrl() + "/" + api,
                    UUID.randomUUID().toString(), request.toJSONString()));
            // The gateway signals success with code 0, unlike the 0000 used by ErrorType.
            if (!"0".equals(response.getString("code"))) {
                throw new KDBizException(response.getString("msg"));
            }
            return response;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
