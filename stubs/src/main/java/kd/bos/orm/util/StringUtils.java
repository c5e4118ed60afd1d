/* Stand-in for the platform's ORM string helper. */
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
