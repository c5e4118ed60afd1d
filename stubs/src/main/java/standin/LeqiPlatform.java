/* Stand-in for the tax bureau's 乐企 (direct-connect) platform, served under /lqpt on the stand-in HTTP server: it answers
 * CXFPNCPSPBMLB (the agricultural product goods codes) from its own table, lqpt/agric-goodscodes.json; requestTest checks a
 * 乐企 id (and secret, when given) against its registered taxpayers, lqpt/taxpayers.json, and the taxpayer who logs in;
 * init records the taxpayer as initialised. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

public class LeqiPlatform {
    /** Taxpayers initialised on the platform. */
    public static final java.util.Set<String> INITIALISED = new java.util.HashSet<>();

    static void handle(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(InvoiceCloud.read(exchange.getRequestBody()));
        JSONObject response = new JSONObject();
        if (request == null || request.getString("nsrsbh") == null || request.getString("nsrsbh").isEmpty()) {
            response.put("errcode", "1001");
            response.put("errmsg", "纳税人识别号不能为空");
        } else if ("requestTest".equals(request.getString("api_type"))) {
            JSONObject taxpayer = null;
            for (Object item : InvoiceCloud.table("lqpt/taxpayers.json")) {
                if (((JSONObject) item).getString("leqiid").equals(request.getString("leqiid"))) {
                    taxpayer = (JSONObject) item;
                }
            }
            String secret = request.getString("leqisecret");
            if (taxpayer == null) {
                response.put("errcode", "1002");
                response.put("errmsg", "乐企ID不存在");
            } else if (secret != null && !secret.isEmpty() && !secret.equals(taxpayer.getString("leqisecret"))) {
                response.put("errcode", "1003");
                response.put("errmsg", "乐企密钥错误");
            } else if (!taxpayer.getString("nsrsbh").equals(request.getString("nsrsbh"))) {
                response.put("errcode", "1004");
                response.put("errmsg", "输入的纳税人识别号/统一社会信用代码与登录的纳税人识别号/统一社会信用代码不一致");
            } else {
                response.put("errcode", "0000");
                response.put("errmsg", "校验通过");
            }
        } else if ("init".equals(request.getString("api_type"))) {
            INITIALISED.add(request.getString("nsrsbh"));
            response.put("errcode", "0000");
            response.put("errmsg", "初始化成功");
        } else if (!"CXFPNCPSPBMLB".equals(request.getString("api_type"))) {
            response.put("errcode", "4004");
            response.put("errmsg", "不支持的接口：" + request.getString("api_type"));
        } else {
            try (InputStream table = LeqiPlatform.class.getClassLoader().getResourceAsStream("lqpt/agric-goodscodes.json")) {
                JSONObject data = new JSONObject();
                data.put("fpspbmlb", JSON.parseObject(InvoiceCloud.read(table), JSONArray.class));
                response.put("errcode", "0000");
                response.put("errmsg", "");
                response.put("data", data);
            }
        }
        byte[] bytes = response.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
