/*
 * Produces a random UUID as 32 hex characters without hyphens; the class name shadows
 * java.util.UUID, so the call is fully qualified.
 */
package kd.imc.bdm.common.util;

/**
 * 请求流水号
 */
public class UUID {

    public static String next() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
