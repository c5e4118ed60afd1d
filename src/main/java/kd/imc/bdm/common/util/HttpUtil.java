/*
 * Builds a URL with encoded query parameters and posts a JSON body through RequestUtils.post,
 * forwarding every header.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP 请求
 */
public class HttpUtil {

    /**
     * POST JSON 正文，params 作为查询参数，返回响应正文
     */
    public static String doPostJson(String url, Map<String, String> headers, Map<String, String> params, String json)
            throws IOException {
        StringBuilder target = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            // Starts with & when the URL already has a query, else with ?; each key and value is
            // UTF-8 URL-encoded.
            String joiner = url.contains("?") ? "&" : "?";
            for (Map.Entry<String, String> param : params.entrySet()) {
                target.append(joiner).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                joiner = "&";
            }
        }
        String requestId = headers == null ? null : headers.get("requestId");
        // A requestId header is reused as the request id; otherwise a random UUID is used.
        return RequestUtils.post(target.toString(), requestId == null ? UUID.randomUUID().toString() : requestId, json, headers);
    }
}
