/* Stand-in for the SMS gateway, served under /sms on the stand-in HTTP server (a setting, invsm_param_configuration
 * bdm_sms_gateway/url, points the client at it). It takes signature and template submissions, gives them ids and
 * decides them at once by its own plain rule: a signature is approved when it has 2 to 16 characters; a template is
 * rejected when it is longer than 500 characters or holds one of the words 中奖, 贷款, 代开发票. Status queries by id
 * answer status 2 (approved) or 3 (rejected) with the reason; an unknown account is refused. */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

public class SmsGateway {
    public static final String ACCOUNT = "imc-sms";
    private static final String[] FORBIDDEN = {"中奖", "贷款", "代开发票"};
    private static final Map<String, JSONObject> SUBMISSIONS = new HashMap<>();
    private static int lastId;

    static synchronized void reset() {
        SUBMISSIONS.clear();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring("/sms/".length());
        JSONObject request = JSON.parseObject(InvoiceCloud.read(exchange.getRequestBody()));
        JSONObject response;
        synchronized (SmsGateway.class) {
            response = answer(api, request == null ? new JSONObject() : request);
        }
        byte[] bytes = response.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject answer(String api, JSONObject request) {
        JSONObject response = new JSONObject();
        if (!ACCOUNT.equals(request.getString("account"))) {
            response.put("code", "401");
            response.put("msg", "账号不存在");
            return response;
        }
        response.put("code", "0");
        switch (api) {
            case "signature/add": {
                String signature = request.getString("signature") == null ? "" : request.getString("signature");
                boolean ok = signature.length() >= 2 && signature.length() <= 16;
                response.put("sid", submit("S", ok, ok ? "" : "短信签名须为2至16个字"));
                return response;
            }
            case "module/add": {
                String content = request.getString("content") == null ? "" : request.getString("content");
                String reason = content.length() > 500 ? "模板内容超过500字" : "";
                for (String word : FORBIDDEN) {
                    if (content.contains(word)) {
                        reason = "模板内容含有禁用词：" + word;
                    }
                }
                response.put("smscode", submit("M", reason.isEmpty(), reason));
                return response;
            }
            case "signature/approve/gets":
            case "module/approve/gets": {
                String key = api.startsWith("signature") ? "sid" : "smscode";
                JSONArray data = new JSONArray();
                JSONArray ids = request.getJSONArray("ids");
                for (int i = 0; ids != null && i < ids.size(); i++) {
                    JSONObject submission = SUBMISSIONS.get(ids.getString(i));
                    if (submission != null) {
                        JSONObject item = new JSONObject();
                        item.put(key, ids.getString(i));
                        item.put("status", submission.getString("status"));
                        item.put("reason", submission.getString("reason"));
                        data.add(item);
                    }
                }
                response.put("data", data);
                return response;
            }
            default:
                response.put("code", "404");
                response.put("msg", "未知接口：" + api);
                return response;
        }
    }

    private static String submit(String prefix, boolean approved, String reason) {
        String id = prefix + (++lastId);
        JSONObject submission = new JSONObject();
        submission.put("status", approved ? "2" : "3");
        submission.put("reason", reason);
        SUBMISSIONS.put(id, submission);
        return id;
    }
}
