/*
 * Sends JSON POST requests over HttpURLConnection and returns the body as UTF-8 text. doRequest
 * reads the cloud base URL from configuration and serializes the body with fastjson. It posts to
 * the base URL plus /api/ and the interface name, then parses the reply into MsgResponse. The post
 * overloads do the actual transfer.
 */
package kd.imc.bdm.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * 发票云接口请求：POST {发票云地址}/api/{接口名}，JSON 请求体，返回 MsgResponse
 */
public class RequestUtils {
    private static final String CONFIG_TYPE = "bdm_ismc_config";
    private static final String CONFIG_KEY = "cloud_url";
    private static final Log LOGGER = LogFactory.getLog(RequestUtils.class);

    public static MsgResponse doRequest(String requestId, String interfaceName, Object body) {
        String cloudUrl = ImcConfigUtil.getValue(CONFIG_TYPE, CONFIG_KEY);
        // Fails before any network call when the cloud URL is blank.
        if (StringUtils.isBlank(cloudUrl)) {
            throw new KDBizException(ResManager.loadKDString("未配置发票云地址", "RequestUtils_0", "imc-bdm-common"));
        }
        try {
            String text = post(cloudUrl + "/api/" + interfaceName, requestId, JSON.toJSONString(body));
            MsgResponse msgResponse = JSON.parseObject(text, MsgResponse.class);
            LOGGER.info(String.format("发票云接口%s返回%s %s", interfaceName, msgResponse.getErrorCode(), msgResponse.getErrorMsg()));
            return msgResponse;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * POST JSON，返回响应正文
     */
    public static String post(String url, String requestId, String json) throws IOException {
        return post(url, requestId, json, null);
    }

    /**
     * POST JSON，另带请求头，返回响应正文
     */
    public static String post(String url, String requestId, String json, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // Connecting waits up to 10 seconds and reading up to 30.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        connection.setRequestProperty("requestId", requestId);
        if (headers != null) {
            // Caller headers are applied after the defaults, so a header with the same name
            // replaces Content-Type or requestId.
            headers.forEach(connection::setRequestProperty);
        }
        try (OutputStream out = connection.getOutputStream()) {
            // The body is always sent as UTF-8, matching the declared charset.
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                response.write(buffer, 0, n);
            }
            // Response bytes are decoded as UTF-8 whatever charset the server declares.
            return new String(response.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
