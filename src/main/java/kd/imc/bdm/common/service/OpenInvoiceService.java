/*
 * Looks up companies by name through the invoice cloud company/query call and maps the JSON array
 * reply onto CompanyInfo objects.
 */
package kd.imc.bdm.common.service;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.util.RequestUtils;

/**
 * 发票云企业查询
 */
public class OpenInvoiceService {

    /**
     * 按名称模糊查询企业，查询失败时为空列表
     */
    public List<CompanyInfo> queryCompany(String name) {
        // A blank name returns an empty list without a request; otherwise the name is trimmed,
        // e.g. " ABC " is sent as ABC.
        if (StringUtils.isBlank(name)) {
            return new ArrayList<>();
        }
        JSONObject request = new JSONObject();
        request.put("name", name.trim());
        MsgResponse response = RequestUtils.doRequest(UUID.randomUUID().toString(), "company/query", request);
        // A failed call or a blank respData yields an empty list instead of an error.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode()) || StringUtils.isBlank(response.getRespData())) {
            return new ArrayList<>();
        }
        return JSON.parseArray(response.getRespData(), CompanyInfo.class);
    }
}
