/*
 * Measures strings by their GBK-encoded byte count and throws a localized business exception when
 * a limit is exceeded; checkLength simply delegates to CheckGBKLength.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * GBK 字节长度
 */
public class GBKUtils {

    /**
     * GBK takes two bytes per Chinese character and one per ASCII character, so "税A" counts 3.
     * Null counts 0.
     */
    public static int getGBKLength(String value) {
        return value == null ? 0 : value.getBytes(Charset.forName("GBK")).length;
    }

    /**
     * GBK 字节长度超过 maxLength 时拒绝(空值不校验)
     */
    public static void checkLength(String value, String name, int maxLength) {
        CheckGBKLength(value, name, maxLength);
    }

    /**
     * GBK 字节长度超过 maxLength 时拒绝
     */
    public static void CheckGBKLength(String value, String name, int maxLength) {
        // The limit is inclusive: 10 bytes passes a maxLength of 10. Null never fails because it
        // measures 0.
        if (getGBKLength(value) > maxLength) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s长度不能超过%2$s（一个汉字2个字符长度）",
                    "GBKUtils_0", "imc-bdm-common"), name, maxLength));
        }
    }
}
