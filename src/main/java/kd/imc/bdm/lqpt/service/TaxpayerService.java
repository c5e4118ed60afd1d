/*
 * Sends two taxpayer requests to the platform: an access check with the caller's credentials, and
 * an initialisation with the enterprise role. Both build a JSON body whose api_type names the
 * action and pass it to send. send takes the taxpayer's configured base URL from LqptService, or
 * the bdm_lqpt base_url setting when that is missing or blank. It posts the body under a fresh
 * random UUID and turns an errcode other than 0000, or an IOException, into a KDException.
 */
package kd.imc.bdm.lqpt.service;

import java.io.IOException;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.lqpt.model.LqEpConfig;

/**
 * 乐企纳税人：接入信息校验与初始化
 */
public class TaxpayerService {
    private static final Log LOGGER = LogFactory.getLog(TaxpayerService.class);

    /**
     * 以乐企ID(接入单位还有密钥)登录乐企平台校验；使用单位以其接入单位的税号登录；失败抛出平台的提示
     */
    public void requestTest(String taxNo, long accessEpInfoId, String leqiId, String leqiSecret, String issueChannel) {
        String loginTaxNo = taxNo;
        // Zero means no access enterprise, so the taxpayer logs in with its own number. Otherwise
        // the access enterprise's number is used, or the taxpayer's own number again if that
        // record is not found; syfsbh always stays the taxpayer's own.
        if (accessEpInfoId != 0L) {
            DynamicObject accessEnterprise = BusinessDataServiceHelper.loadSingle(accessEpInfoId, "bdm_enterprise_baseinfo");
            loginTaxNo = accessEnterprise == null ? taxNo : accessEnterprise.getString("number");
        }
        JSONObject request = new JSONObject();
        request.put("api_type", "requestTest");
        request.put("nsrsbh", loginTaxNo);
        request.put("syfsbh", taxNo);
        request.put("leqiid", leqiId);
        request.put("leqisecret", leqiSecret);
        request.put("issuechannel", issueChannel);
        // The reply is not used: success shows only as send returning without throwing.
        send(taxNo, request);
    }

    /**
     * 切换为乐企渠道后，在乐企平台初始化纳税人
     */
    public void init(String taxNo, String enterpriseRole) {
        JSONObject request = new JSONObject();
        request.put("api_type", "init");
        request.put("nsrsbh", taxNo);
        request.put("qyjs", enterpriseRole);
        JSONObject result = send(taxNo, request);
        // send throws on any failure, so errmsg here always comes from a successful reply.
        LOGGER.info(String.format("乐企初始化%s：%s", taxNo, result.getString("errmsg")));
    }

    private JSONObject send(String taxNo, JSONObject request) {
        LqEpConfig config = new LqptService().getLqEpConfig(taxNo);
        String baseUrl = config != null && StringUtils.isNotBlank(config.getBaseUrl())
                ? config.getBaseUrl() : ImcConfigUtil.getValue("bdm_lqpt", "base_url");
        if (StringUtils.isBlank(baseUrl)) {
            throw new KDException(ResManager.loadKDString("未配置乐企平台地址", "TaxpayerService_0", "imc-bdm-lqpt"));
        }
        try {
            JSONObject result = JSONObject.parseObject(RequestUtils.post(baseUrl, UUID.randomUUID().toString(), request.toJSONString()));
            if (!"0000".equals(result.getString("errcode"))) {
                throw new KDException(result.getString("errmsg"));
            }
            return result;
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
    }
}
