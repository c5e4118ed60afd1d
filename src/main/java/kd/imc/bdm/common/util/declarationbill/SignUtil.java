/*
 * Computes the request signature for the customs-declaration open interface in one static call.
 * Entries are sorted by key, and entries named sign or holding null values are skipped. The digest
 * bytes come back as 32 uppercase hex characters.
 */
package kd.imc.bdm.common.util.declarationbill;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 报关单开放接口签名：secret + 按键排序的 key+value(不含 sign) + secret，MD5 后转大写
 */
public class SignUtil {

    public static String createSign(Map<String, String> formData, String secret) {
        StringBuilder text = new StringBuilder(secret);
        // Copying into a TreeMap sorts keys in natural String order. E.g. {b=2, a=1, sign=x} with
        // secret S hashes "Sa1b2S".
        for (Map.Entry<String, String> entry : new TreeMap<>(formData).entrySet()) {
            if (!"sign".equals(entry.getKey()) && entry.getValue() != null) {
                text.append(entry.getKey()).append(entry.getValue());
            }
        }
        text.append(secret);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02X pads each byte to two digits, so a byte below 16 keeps its leading zero.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
