/* Stand-in for the customs-declaration open API (xunoi): an HTTP server on 127.0.0.1:8082 (the sandbox,
 * test.xunoi.com:8082) and, where the port may be bound, 127.0.0.1:80 (api.xunoi.com); the hosts file stubs/hosts points
 * those names here. It answers queryDeveloperInfo for the developers it has registered (customs/developers.json): the
 * app_key must be known and the sign must be MD5(secret + sorted key+value pairs without sign + secret), upper case. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CustomsApi {
    private static boolean started;

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        for (int port : new int[]{8082, 80}) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                server.createContext("/", CustomsApi::handle);
                server.start();
            } catch (IOException e) {
                Trace.say("log: CustomsApi: cannot listen on port " + port + ": " + e.getMessage());
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject form = JSON.parseObject(InvoiceCloud.read(exchange.getRequestBody()));
        JSONObject answer = new JSONObject();
        JSONObject developer = form == null ? null : developer(form.getString("app_key"));
        if (form == null || !"queryDeveloperInfo".equals(form.getString("name"))) {
            answer.put("code", "4004");
            answer.put("msg", "不支持的接口");
        } else if (developer == null) {
            answer.put("code", "2002");
            answer.put("msg", "app_key不存在");
        } else if (!sign(form, developer.getString("secret")).equals(form.getString("sign"))) {
            answer.put("code", "2001");
            answer.put("msg", "签名校验失败");
        } else {
            JSONObject info = new JSONObject();
            info.put("nsrsbh", developer.getString("nsrsbh"));
            info.put("kfzmc", developer.getString("name"));
            JSONArray data = new JSONArray();
            data.add(info);
            answer.put("code", "1000");
            answer.put("msg", "成功");
            answer.put("data", data);
        }
        JSONObject response = new JSONObject();
        response.put("data", answer);
        byte[] bytes = response.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject developer(String appKey) throws IOException {
        try (InputStream in = CustomsApi.class.getClassLoader().getResourceAsStream("customs/developers.json")) {
            for (Object item : JSON.parseArray(InvoiceCloud.read(in))) {
                if (((JSONObject) item).getString("app_key").equals(appKey)) {
                    return (JSONObject) item;
                }
            }
        }
        return null;
    }

    private static String sign(JSONObject form, String secret) {
        StringBuilder text = new StringBuilder(secret);
        for (Map.Entry<String, Object> entry : new TreeMap<>(form).entrySet()) {
            if (!"sign".equals(entry.getKey()) && entry.getValue() != null) {
                text.append(entry.getKey()).append(entry.getValue());
            }
        }
        text.append(secret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
