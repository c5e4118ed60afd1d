/* Stand-in for the platform's data-set row: values by column name or position. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    public Long getLong(String column) {
        Object value = values.get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }
}
