/*
 * Builds codes from a prefix, the current local time to the second, and random decimal digits.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 编码生成
 */
public class NumberGenerateUtil {

    /**
     * 前缀 + 当前时间(yyyyMMddHHmmss) + length 位随机数字
     */
    public static String generateByPrefixWithRandom(String prefix, int length) {
        // A new SimpleDateFormat is created per call, so no formatter is shared between threads.
        // Prefix "AB" with length 4 gives 2 + 14 + 4 = 20 characters.
        StringBuilder number = new StringBuilder(prefix).append(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        for (int i = 0; i < length; i++) {
            // Codes made within the same second differ only in these digits, and length 0 adds
            // none.
            number.append(ThreadLocalRandom.current().nextInt(10));
        }
        return number.toString();
    }
}
