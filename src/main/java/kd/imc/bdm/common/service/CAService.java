/*
 * Requests CA certificates from the invoice cloud through ca/apply and ca/update, each sent with a
 * new random UUID. Every reply passes through record, and the reply is returned either way. On
 * success, record stamps each enterprise matching the tax number with status 1 and the returned
 * validity dates.
 */
package kd.imc.bdm.common.service;

import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.RequestUtils;

/**
 * CA 证书(电子签章)：申请与续期，成功后记录企业的证书状态与有效期
 */
public class CAService {

    public static MsgResponse caApply(String epName, String taxNo, String legalPerson) {
        JSONObject request = new JSONObject();
        request.put("name", epName);
        request.put("taxNo", taxNo);
        request.put("legalPerson", legalPerson);
        return record(taxNo, RequestUtils.doRequest(UUID.randomUUID().toString(), "ca/apply", request));
    }

    public static MsgResponse caUpdate(String taxNo) {
        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        return record(taxNo, RequestUtils.doRequest(UUID.randomUUID().toString(), "ca/update", request));
    }

    /**
     * 为授权记录的企业申请 CA(已有证书的跳过)
     */
    public static void batchApplyCA(List<DynamicObject> permissions) {
        for (DynamicObject permission : permissions) {
            DynamicObject enterprise = permission.getDynamicObject("epinfo");
            // Skips permissions with no enterprise and enterprises whose castatus is already 1.
            if (enterprise != null && !"1".equals(enterprise.getString("castatus"))) {
                caApply(enterprise.getString("name"), enterprise.getString("number"), enterprise.getString("publicperson"));
            }
        }
    }

    private static MsgResponse record(String taxNo, MsgResponse response) {
        // A failed reply changes nothing locally and is returned as is.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            // respData must be a JSON object with startDate and endDate.
            JSONObject validity = JSON.parseObject(response.getRespData());
            // Every enterprise whose number equals the tax number is updated; if none match, an
            // empty array is saved.
            DynamicObject[] enterprises = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "castatus,castarttime,caendtime",
                    new QFilter("number", "=", taxNo).toArray());
            for (DynamicObject enterprise : enterprises) {
                enterprise.set("castatus", "1");
                enterprise.set("castarttime", validity.getDate("startDate"));
                enterprise.set("caendtime", validity.getDate("endDate"));
            }
            SaveServiceHelper.save(enterprises);
        }
        return response;
    }
}
