/*
 * Validates mobile numbers, email addresses and taxpayer identification numbers with precompiled
 * patterns.
 */
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

/**
 * 格式校验
 */
public class RegexUtil {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9_.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * A 1, then a digit from 3 to 9, then nine more digits, 11 in all. "13800000000" matches;
     * "12000000000" does not.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 是否为手机号(11 位，1 开头)
     */
    public static boolean isMobile(String mobile) {
        // Input is trimmed, so surrounding spaces are accepted.
        return mobile != null && MOBILE.matcher(mobile.trim()).matches();
    }

    private static final Pattern NSRSBH = Pattern.compile("^[0-9A-Z]+$");

    /**
     * 是否为纳税人识别号(数字与大写字母)；checkLength 时长度须为 15、17、18 或 20 位
     */
    public static boolean isNsrsbh(String taxNo, boolean checkLength) {
        // Input is not trimmed and lowercase letters fail. An empty string fails because the
        // pattern needs at least one character.
        if (taxNo == null || !NSRSBH.matcher(taxNo).matches()) {
            return false;
        }
        int length = taxNo.length();
        // An 18-character number passes either way; a 16-character one fails only when checkLength
        // is true.
        return !checkLength || length == 15 || length == 17 || length == 18 || length == 20;
    }

    /**
     * 是否为邮箱地址
     */
    public static boolean isEmail(String email) {
        // Input is trimmed before matching.
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
