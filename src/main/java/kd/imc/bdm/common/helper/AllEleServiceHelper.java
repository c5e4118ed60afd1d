/*
 * Sends a 数电 login request through RequestUtils and turns the reply into a typed result. The
 * request DTO becomes the JSON body, the tax number is added to it, and the call goes to the path
 * the DTO carries; reply data is parsed only on a success code.
 */
package kd.imc.bdm.common.helper;

import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;

/**
 * 数电服务：经发票云访问电子税务局
 */
public class AllEleServiceHelper {

    /**
     * 数电账号登录校验 / 获取登录结果，接口由 request_path 指定
     */
    public static AllEleResponseDTO<AllEleLoginResponseDTO> eleLogin(String taxNo, AllEleLoginRequestDTO request) {
        // The DTO's serialised fields become the request body; taxNo is put on top and replaces
        // any field of the same name.
        JSONObject body = (JSONObject) JSON.toJSON(request);
        body.put("taxNo", taxNo);
        // A fresh random UUID is the request id for each call.
        MsgResponse response = RequestUtils.doRequest(UUID.randomUUID().toString(), request.getRequest_path(), body);
        boolean success = ErrorType.SUCCESS.getCode().equals(response.getErrorCode());
        // Data is parsed only when the code is success and respData is not blank; otherwise it
        // stays null.
        AllEleLoginResponseDTO data = success && StringUtils.isNotBlank(response.getRespData())
                ? JSON.parseObject(response.getRespData(), AllEleLoginResponseDTO.class) : null;
        // Success needs both a success code and parsed data, so a success code with empty respData
        // comes back as a failure that still carries the error message.
        return new AllEleResponseDTO<>(success && data != null, response.getErrorMsg(), data);
    }
}
