/* Stand-in for the platform's field property: its kind, caption and default come from metadata; it turns typed-in values into the field's type. */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private LocaleString displayName;
    private Object defaultValue;
    private boolean extension;
    private boolean mustInput;

    public FieldProp(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Whether a partner (ISV) added the field by extending the entity. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isExtension() {
        return extension;
    }

    public void setExtension(boolean extension) {
        this.extension = extension;
    }

    public String getKind() {
        return kind;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value a new record holds. */
    public Object newValue() {
        return defaultValue == null ? convert(emptyValue()) : convert(defaultValue);
    }

    private Object emptyValue() {
        switch (kind) {
            case "text":
            case "combo":
            case "largetext":
            case "multilang":
                return "";
            case "boolean":
                return Boolean.FALSE;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }

    /** Turns a value (often typed in as text) into this field's type. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        switch (kind) {
            case "text":
            case "combo":
            case "largetext":
                return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : text;
            case "multilang":
                return value instanceof OrmLocaleValue ? value
                        : new OrmLocaleValue(value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? 0 : Integer.parseInt(text.trim());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? 0L : Long.parseLong(text.trim());
            case "decimal":
                return value instanceof BigDecimal ? value : text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text.trim());
            case "date":
                if (value instanceof Date) {
                    return value;
                }
                try {
                    return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("not a date: " + text);
                }
            default:
                return value;
        }
    }
}
