package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

/**
 * GBK 字节长度
 */
public class GBKUtils {

    public static int getGBKLength(String value) {
        return value == null ? 0 : value.getBytes(Charset.forName("GBK")).length;
    }
}
