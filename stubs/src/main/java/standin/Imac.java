/* Stand-in for IMAC, the invoice cloud's mobile/scan service, served under /imac on the stand-in HTTP server (the
 * mobile-cloud setting, invsm_param_configuration bdm_ismc_config_move/bdm_ismc_config_move_cloud_url, points the
 * client at it). qrkey/sync takes an array of scan-to-issue settings and keeps them per tax no (eqinfotaxno), replacing
 * what that tax no had; a setting without tax no, number or invoice type is refused. It answers with the count it took. */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

public class Imac {
    static final Map<String, JSONArray> QR_KEYS = new LinkedHashMap<>();

    static void handle(HttpExchange exchange) throws IOException {
        JSONObject response = new JSONObject();
        if (!"/imac/qrkey/sync".equals(exchange.getRequestURI().getPath())) {
            response.put("errorCode", "404");
            response.put("errorMsg", "unknown service " + exchange.getRequestURI().getPath());
        } else {
            synchronized (Imac.class) {
                response = sync(JSON.parseArray(InvoiceCloud.read(exchange.getRequestBody())));
            }
        }
        byte[] bytes = response.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject sync(JSONArray settings) {
        JSONObject response = new JSONObject();
        Map<String, JSONArray> byTaxNo = new LinkedHashMap<>();
        for (int i = 0; settings != null && i < settings.size(); i++) {
            JSONObject setting = settings.getJSONObject(i);
            for (String required : new String[]{"eqinfotaxno", "number", "invoicetype"}) {
                if (setting.getString(required) == null || setting.getString(required).isEmpty()) {
                    response.put("errorCode", "1001");
                    response.put("errorMsg", "第" + (i + 1) + "条设置缺少" + required);
                    return response;
                }
            }
            byTaxNo.computeIfAbsent(setting.getString("eqinfotaxno"), k -> new JSONArray()).add(setting);
        }
        QR_KEYS.putAll(byTaxNo);
        response.put("errorCode", "0000");
        response.put("errorMsg", "同步成功" + (settings == null ? 0 : settings.size()) + "条扫码开票设置");
        return response;
    }
}
