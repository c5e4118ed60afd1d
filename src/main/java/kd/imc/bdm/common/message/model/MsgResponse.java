/*
 * Carries an invoice cloud reply: errorCode, which callers compare with ErrorType codes, errorMsg,
 * and respData as a JSON string that each caller parses itself. SendMsg2Imac fills it from a JSON
 * reply by property name.
 */
package kd.imc.bdm.common.message.model;

import java.io.Serializable;

import kd.imc.bdm.common.message.constant.ErrorType;

/**
 * 发票云接口响应
 */
public class MsgResponse implements Serializable {
    private String errorCode;
    private String errorMsg;
    private String respData;

    /**
     * Leaves errorMsg null.
     */
    public static MsgResponse valueOfSuccess(String respData) {
        MsgResponse response = new MsgResponse();
        response.setErrorCode(ErrorType.SUCCESS.getCode());
        response.setRespData(respData);
        return response;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRespData() {
        return respData;
    }

    public void setRespData(String respData) {
        this.respData = respData;
    }
}
