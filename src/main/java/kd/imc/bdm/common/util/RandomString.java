/*
 * Generates random strings of uppercase letters and/or digits from a shared SecureRandom.
 */
package kd.imc.bdm.common.util;

import java.security.SecureRandom;

/**
 * 随机字符串
 */
public class RandomString {
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 长度为 length 的随机串，由大写字母(letters)和/或数字(digits)组成
     */
    public static String nextString(int length, boolean letters, boolean digits) {
        // The pool is letters, digits or both. When both flags are false, digits are used, so the
        // pool is never empty: (6, false, false) yields six digits.
        String chars = (letters ? LETTERS : "") + (digits || !letters ? DIGITS : "");
        // A length of 0 returns an empty string.
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return text.toString();
    }
}
