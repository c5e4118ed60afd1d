/* Stand-in for the invoice cloud (发票云) and, behind it, the tax bureau's e-invoice sign-in: an HTTP server on
 * 127.0.0.1 that answers the module's RequestUtils calls (POST /api/<interface>, JSON in, MsgResponse JSON out) from its
 * own state: its device service (cloud/devices.json: hosting cabinets, device limits, LY activation), its company register (cloud/companies.json, searched by name) and the CA certificates it issues (valid two
 * years; a renewal needs an issued one). Tenant authorisation is an activation (licence) check: it refuses every request. Activation-mail requests
 * and default accounts are recorded from their input. The e-invoice sign-in keeps each account's state: an account is
 * logged in (and identity-authenticated) once its login page, GET /etax/login, has been opened. The same server hosts
 * the 乐企 platform stand-in (LeqiPlatform) under /lqpt, the SMS gateway stand-in (SmsGateway) under /sms and the
 * mobile/scan service stand-in (Imac) under /imac. */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class InvoiceCloud {
    private static HttpServer server;

    /** Activation-mail requests received: e-mail and tax numbers. */
    public static final List<JSONObject> AUTH_EMAILS = new ArrayList<>();
    /** Default accounts registered: "companyOuNo/defaultBusiness" to account. */
    public static final Map<String, String> DEFAULT_ACCOUNTS = new HashMap<>();
    /** The device service's registry: cabinets by type, devices with their limits and LY activation. */
    private static final JSONObject DEVICES = (JSONObject) resource("cloud/devices.json");
    /** CA certificates issued: tax number to validity. */
    public static final Map<String, JSONObject> CERTIFICATES = new HashMap<>();
    /** Signed-in accounts: "taxNo/account" to true once identity-authenticated too. */
    private static final Map<String, Boolean> SIGNED_IN = new HashMap<>();

    /** Starts the server once and forgets what earlier sessions did; returns its address. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/api/", InvoiceCloud::api);
            server.createContext("/etax/login", InvoiceCloud::loginPage);
            server.createContext("/lqpt", LeqiPlatform::handle);
            server.createContext("/sms/", SmsGateway::handle);
            server.createContext("/imac/", Imac::handle);
            server.start();
        }
        AUTH_EMAILS.clear();
        DEFAULT_ACCOUNTS.clear();
        SIGNED_IN.clear();
        CERTIFICATES.clear();
        LeqiPlatform.INITIALISED.clear();
        SmsGateway.reset();
        Imac.QR_KEYS.clear();
        return address();
    }

    public static String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void api(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/".length());
        Object body = JSON.parse(read(exchange.getRequestBody()));
        JSONObject request = body instanceof JSONArray ? new JSONObject() : (JSONObject) body;
        if (body instanceof JSONArray) {
            request.put("list", body);
        }
        JSONObject response;
        synchronized (InvoiceCloud.class) {
            response = answer(name, request == null ? new JSONObject() : request);
        }
        send(exchange, "application/json", response.toJSONString());
    }

    private static JSONObject answer(String name, JSONObject request) {
        switch (name) {
            case "tenant/auth":
                return fail("1001", request.containsKey("activeCode")
                        ? "激活码校验失败：激活码无效或已过期" : "租户授权校验失败：授权无效或已过期");
            case "tenant/authemail":
                if (request.getString("email") == null || request.getJSONArray("taxNos") == null
                        || request.getJSONArray("taxNos").isEmpty()) {
                    return fail("1002", "邮箱和税号不能为空");
                }
                AUTH_EMAILS.add(request);
                return ok(null);
            case "tenant/setdefault":
                if (request.getString("account") == null || request.getString("companyOuNo") == null) {
                    return fail("1002", "账号和企业编码不能为空");
                }
                DEFAULT_ACCOUNTS.put(request.getString("companyOuNo") + "/" + request.getString("defaultBusiness"),
                        request.getString("account"));
                return ok(null);
            case "company/query": {
                JSONArray matches = new JSONArray();
                for (Object company : table("cloud/companies.json")) {
                    String companyName = ((JSONObject) company).getString("name");
                    if (request.getString("name") != null && companyName.contains(request.getString("name")) && matches.size() < 10) {
                        matches.add(company);
                    }
                }
                return ok(matches.toJSONString());
            }
            case "ca/apply": {
                if (request.getString("taxNo") == null || request.getString("name") == null || request.getString("legalPerson") == null) {
                    return fail("2001", "企业名称、税号和法人不能为空");
                }
                JSONObject certificate = new JSONObject();
                certificate.put("startDate", LocalDate.now().toString());
                certificate.put("endDate", LocalDate.now().plusYears(2).toString());
                CERTIFICATES.put(request.getString("taxNo"), certificate);
                return ok(certificate.toJSONString());
            }
            case "ca/update": {
                JSONObject certificate = CERTIFICATES.get(request.getString("taxNo"));
                if (certificate == null) {
                    return fail("2002", "该企业未申请CA证书");
                }
                certificate.put("startDate", LocalDate.now().toString());
                certificate.put("endDate", LocalDate.now().plusYears(2).toString());
                return ok(certificate.toJSONString());
            }
            case "TrusteeServerInfo": {
                JSONArray cabinets = new JSONArray();
                for (Object cabinet : DEVICES.getJSONArray("cabinets")) {
                    if (((JSONObject) cabinet).getString("type").equals(request.getString("type"))) {
                        cabinets.add(cabinet);
                    }
                }
                return ok(cabinets.toJSONString());
            }
            case "GetLyActive": {
                JSONArray statuses = new JSONArray();
                JSONArray asked = request.getJSONArray("list");
                for (int i = 0; asked != null && i < asked.size(); i++) {
                    JSONObject device = device(asked.getJSONObject(i).getString("equipmentno"));
                    if (device != null && device.containsKey("lyActive")) {
                        JSONObject status = new JSONObject();
                        status.put("devno", device.getString("devno"));
                        status.put("status", device.getBooleanValue("lyActive") ? "1" : "2");
                        statuses.add(status);
                    }
                }
                return ok(statuses.toJSONString());
            }
            case "device/quota":
            case "device/lyquota": {
                JSONObject device = device(request.getString("devNo"));
                String key = "device/quota".equals(name) ? "quota" : "lyQuota";
                if (device == null || !device.containsKey(key)) {
                    return fail("3001", "设备" + request.getString("devNo") + "不存在或未连接");
                }
                return ok(JSON.toJSONString(device.get(key)));
            }
            case "allele/login/check":
            case "allele/login/status":
                return ok(loginState(request).toJSONString());
            default:
                return fail("1404", "未知接口：" + name);
        }
    }

    private static JSONObject loginState(JSONObject request) {
        String taxNo = request.getString("taxNo");
        String account = request.getString("account");
        String link = request.getString("longLinkName");
        if (link != null && link.contains("/")) {
            taxNo = link.substring(0, link.indexOf('/'));
            account = link.substring(link.indexOf('/') + 1);
        }
        Boolean authed = SIGNED_IN.get(taxNo + "/" + account);
        JSONObject data = new JSONObject();
        data.put("needAuth", authed == null || !authed);
        data.put("etaxAccountType", authed == null ? -1 : "2".equals(request.getString("operationType")) ? 2 : 1);
        data.put("loginType", "1");
        data.put("longLinkName", taxNo + "/" + account);
        data.put("loginWebUrl", address() + "/etax/login?taxNo=" + taxNo + "&account=" + account + "&loginType=1");
        return data;
    }

    /** The tax bureau's login page: opening it stands for the user signing in and passing identity authentication. */
    private static void loginPage(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String page;
        synchronized (InvoiceCloud.class) {
            if (query.get("taxNo") == null || query.get("account") == null) {
                page = "<html>缺少税号或账号</html>";
            } else {
                SIGNED_IN.put(query.get("taxNo") + "/" + query.get("account"), Boolean.TRUE);
                page = "<html>" + query.get("account") + " 已登录电子税务局</html>";
            }
        }
        send(exchange, "text/html", page);
    }

    private static JSONObject device(String devNo) {
        for (Object device : DEVICES.getJSONArray("devices")) {
            if (((JSONObject) device).getString("devno").equals(devNo)) {
                return (JSONObject) device;
            }
        }
        return null;
    }

    /** A table the stand-ins keep as a resource. */
    static JSONArray table(String resource) {
        return (JSONArray) resource(resource);
    }

    private static Object resource(String resource) {
        try (InputStream in = InvoiceCloud.class.getClassLoader().getResourceAsStream(resource)) {
            return JSON.parse(read(in));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(String respData) {
        JSONObject response = new JSONObject();
        response.put("errorCode", "0000");
        response.put("errorMsg", "");
        response.put("respData", respData);
        return response;
    }

    private static JSONObject fail(String code, String message) {
        JSONObject response = new JSONObject();
        response.put("errorCode", code);
        response.put("errorMsg", message);
        return response;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
