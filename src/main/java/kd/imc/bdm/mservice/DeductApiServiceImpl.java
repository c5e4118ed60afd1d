/*
 * Forwards a caller's JSON request unchanged to the base URL configured for its nsrsbh tax number
 * and returns the parsed reply. Unlike TaxpayerService, it falls back to no global URL and never
 * throws for a missing URL or an IOException: both come back as a reply with errcode 9999. It
 * passes on the platform's own errcode without checking it.
 */
package kd.imc.bdm.mservice;

import java.io.IOException;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.service.LqptService;

/**
 * 乐企接口：按请求中纳税人的乐企配置，将请求发送到乐企平台
 */
public class DeductApiServiceImpl {

    public JSONObject send(JSONObject param) {
        LqEpConfig config = new LqptService().getLqEpConfig(param.getString("nsrsbh"));
        JSONObject result = new JSONObject();
        if (config == null || StringUtils.isBlank(config.getBaseUrl())) {
            result.put("errcode", "9999");
            result.put("errmsg", "未配置乐企平台地址");
            return result;
        }
        try {
            return JSONObject.parseObject(RequestUtils.post(config.getBaseUrl(), UUID.randomUUID().toString(), param.toJSONString()));
        } catch (IOException e) {
            result.put("errcode", "9999");
            result.put("errmsg", e.getMessage());
            return result;
        }
    }
}
