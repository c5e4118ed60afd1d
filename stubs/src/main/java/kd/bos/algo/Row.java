/* Stand-in for the platform's data-set row. */
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String column) {
        Object value = values.get(column);
        return value == null ? null : ((Number) value).longValue();
    }
}
