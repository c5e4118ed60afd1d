/*
 * Posts a JSON array of QR settings to the mobile cloud URL from config and returns the reply as a
 * MsgResponse. It does not throw for a missing URL or an I/O error; both come back as a FAIL
 * response with a localized message.
 */
package kd.imc.bdm.common.message.send;

import java.io.IOException;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.RequestUtils;

/**
 * 发票云移动端服务(IMAC)：POST {移动云地址}/qrkey/sync
 */
public class SendMsg2Imac {

    /**
     * 同步扫码开票设置
     */
    public static MsgResponse syncQrKey(JSONArray qrKeys) {
        String baseUrl = ImcConfigUtil.getValue("bdm_ismc_config_move", "bdm_ismc_config_move_cloud_url");
        if (StringUtils.isBlank(baseUrl)) {
            return fail(ResManager.loadKDString("请先初始化移动云", "SendMsg2Imac_0", "imc-bdm-common"));
        }
        try {
            // The reply body is mapped onto MsgResponse by property name, so its fields must be
            // named errorCode, errorMsg and respData.
            return JSON.parseObject(RequestUtils.post(baseUrl + "/qrkey/sync", UUID.randomUUID().toString(),
                    qrKeys.toJSONString()), MsgResponse.class);
        } catch (IOException e) {
            return fail(String.format(ResManager.loadKDString("同步失败：%s", "SendMsg2Imac_1", "imc-bdm-common"), e.getMessage()));
        }
    }

    private static MsgResponse fail(String message) {
        MsgResponse response = new MsgResponse();
        response.setErrorCode(ErrorType.FAIL.getCode());
        response.setErrorMsg(message);
        return response;
    }
}
