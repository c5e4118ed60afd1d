/* Stand-in for the platform's query filter: a condition on a field path, chained with and/or, evaluated by the in-memory store. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether a row meets this filter with its chained filters, taken left to right as the SQL would read them.
     *  Conditions on an entry's fields hold for one and the same entry row, as the SQL join reads them. */
    public boolean matches(DynamicObject row) {
        String entry = entryOf(row);
        if (entry == null) {
            return test(row, null, null);
        }
        List<DynamicObject> entryRows = new ArrayList<>(row.getDynamicObjectCollection(entry));
        if (entryRows.isEmpty()) {
            entryRows.add(null);
        }
        for (DynamicObject entryRow : entryRows) {
            if (test(row, entry, entryRow)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a row meets this filter on one row of the entry a query selects, as the SQL join gives it. */
    public boolean matches(DynamicObject row, String entry, DynamicObject entryRow) {
        return entry.equals(entryOf(row)) ? test(row, entry, entryRow) : matches(row);
    }

    private String entryOf(DynamicObject row) {
        String head = property.split("\\.")[0];
        if (row.getDynamicObjectType().getProperty(head) instanceof kd.bos.entity.property.EntryProp) {
            return row.getDynamicObjectType().getProperty(head).getName();
        }
        for (Object[] nest : nests) {
            String entry = ((QFilter) nest[1]).entryOf(row);
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }

    private boolean test(DynamicObject row, String entry, DynamicObject entryRow) {
        boolean result = matchesSelf(row, entry, entryRow);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row, entry, entryRow);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matchesSelf(DynamicObject row, String entry, DynamicObject entryRow) {
        List<Object> actuals;
        if (property.matches("-?\\d+")) {
            actuals = Collections.singletonList(property);
        } else if (entry != null && (property.equalsIgnoreCase(entry) || property.toLowerCase().startsWith(entry.toLowerCase() + "."))) {
            actuals = entryRow == null ? new ArrayList<>() : property.equalsIgnoreCase(entry)
                    ? Collections.singletonList(entryRow.getPkValue()) : Store.values(entryRow, property.substring(entry.length() + 1));
        } else {
            actuals = Store.values(row, property);
        }
        if (actuals.isEmpty()) {
            actuals = Collections.singletonList(null);
        }
        for (Object actual : actuals) {
            if (compare(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return actual != null && order(actual, value) > 0;
            case ">=":
                return actual != null && order(actual, value) >= 0;
            case "<":
                return actual != null && order(actual, value) < 0;
            case "<=":
                return actual != null && order(actual, value) <= 0;
            case "in":
                return items(value).stream().anyMatch(item -> same(actual, item));
            case "not in":
                return items(value).stream().noneMatch(item -> same(actual, item));
            case "like":
                return actual != null && like(actual.toString(), value.toString());
            case "not like":
                return actual == null || !like(actual.toString(), value.toString());
            case "ftlike":
                return actual != null && actual.toString().contains(value.toString());
            case "is null":
                return empty(actual);
            case "is not null":
                return !empty(actual);
            default:
                throw new IllegalArgumentException("unknown compare operator " + cp);
        }
    }

    private static boolean empty(Object actual) {
        return actual == null || actual.toString().trim().isEmpty() || actual.equals(0L);
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long item : (long[]) value) {
                list.add(item);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean like(String actual, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return actual.matches(regex.toString());
    }

    private static boolean same(Object actual, Object expected) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (blank(actual) && blank(expected)) {
            return true;
        }
        if (actual == null || expected == null) {
            Object other = actual == null ? expected : actual;
            return other instanceof Number && ((Number) other).longValue() == 0L;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return truth(actual) == truth(expected);
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        if ((actual instanceof Number || expected instanceof Number) && a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        return actual.toString().equals(expected.toString());
    }

    /** Null and blank text are the same, as the database stores empty text as a blank. */
    private static boolean blank(Object value) {
        return value == null || value instanceof CharSequence && value.toString().trim().isEmpty()
                || value instanceof Character && Character.isWhitespace((Character) value);
    }

    private static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equals(value.toString());
    }

    private static int order(Object actual, Object expected) {
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).compareTo((Date) expected);
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return actual.toString().compareTo(String.valueOf(expected));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
