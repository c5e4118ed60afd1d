/* Stand-in for the platform's short unique id: 16 characters, URL-safe, different on every call. */
package kd.bos.dataentity.utils;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

public class Uuid16 {
    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        UUID uuid = UUID.randomUUID();
        byte[] bytes = ByteBuffer.allocate(12).putLong(uuid.getMostSignificantBits())
                .putInt((int) uuid.getLeastSignificantBits()).array();
        return new Uuid16(Base64.getUrlEncoder().encodeToString(bytes));
    }

    @Override
    public String toString() {
        return value;
    }
}
