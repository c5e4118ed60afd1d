/*
 * Asks the invoice cloud device service for a device's invoicing quota through device/quota or
 * device/lyquota. Both calls send a body that holds only devNo.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;
import kd.imc.bdm.common.util.UUID;

/**
 * 设备开票限额同步(发票云设备服务)
 */
public class SynchronizationQuotaHelper {

    /**
     * 税控盘/金税盘/UKey 的限额：{errcode, description, sjd{zyfpkpxe, ptfpkpxe, djdpzyfpkpxe, djdpfpkpxe}}
     */
    public static JSONObject synEntityUKeyQuota(String devNo) {
        MsgResponse response;
        try {
            // A KDBizException from the request is rethrown as MsgException; synLyServerQuota does
            // no such conversion and returns the raw response.
            response = RequestUtils.doRequest(UUID.next(), "device/quota", body(devNo));
        } catch (KDBizException e) {
            throw new MsgException(e.getMessage());
        }
        // Failure is returned rather than thrown, with the service code as errcode. Success is
        // reported as errcode 0 rather than 0000, with respData parsed into sjd.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            JSONObject failed = new JSONObject();
            failed.put("errcode", response.getErrorCode());
            failed.put("description", response.getErrorMsg());
            return failed;
        }
        JSONObject result = new JSONObject();
        result.put("errcode", "0");
        result.put("sjd", JSON.parseObject(response.getRespData()));
        return result;
    }

    /**
     * 联云服务器的限额：respData [{invoiceType, limit}]
     */
    public static MsgResponse synLyServerQuota(String devNo) {
        return RequestUtils.doRequest(UUID.next(), "device/lyquota", body(devNo));
    }

    private static JSONObject body(String devNo) {
        JSONObject body = new JSONObject();
        body.put("devNo", devNo);
        return body;
    }
}
