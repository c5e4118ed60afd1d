/*
 * Reads cached entity metadata to list extension fields, describe header fields as attribute maps,
 * and test whether an entity exists. getFieldMap maps each field kind to a simple type through the
 * static FIELD_TYPES table, defaulting to "text"; combo fields are special-cased before the table
 * is consulted. Every method walks only the entity's own property list.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;

/**
 * 元数据
 */
public class MetadataUtil {

    /**
     * 实体的二次开发(ISV)扩展字段
     */
    public static List<String> getIsvEntityItems(String entityNumber) {
        List<String> fields = new ArrayList<>();
        // Fields nested inside entry rows are not visited, so entry-level extension fields are not
        // returned.
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (property instanceof FieldProp && ((FieldProp) property).isExtension()) {
                fields.add(property.getName());
            }
        }
        return fields;
    }

    /**
     * 实体表头字段的属性：字段标识 -> fieldKey、fieldName、required、fieldType(text/number/date/switch/radio)、
     * fieldValue(单选为 名称->值)、isRefId(基础资料引用)
     */
    public static Map<String, Map<String, Object>> getFieldMap(String entityNumber) {
        Map<String, Map<String, Object>> fieldMap = new LinkedHashMap<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            // Non-field properties and entry collections are skipped, leaving only header fields.
            if (!(property instanceof FieldProp) || property instanceof EntryProp) {
                continue;
            }
            FieldProp field = (FieldProp) property;
            Map<String, Object> attributes = new LinkedHashMap<>();
            attributes.put("fieldKey", field.getName());
            attributes.put("fieldName", field.getDisplayName().getLocaleValue());
            attributes.put("required", field.isMustInput());
            // isRefId is true for basedata references whatever their display type.
            attributes.put("isRefId", field instanceof BasedataProp);
            // Combo fields become "radio" with an option map keyed by localized name. Two options
            // sharing a name collapse, and the later value wins.
            if (field instanceof ComboProp) {
                Map<String, Object> items = new LinkedHashMap<>();
                ((ComboProp) field).getComboItems().forEach(item -> items.put(item.getName().getLocaleValue(), item.getValue()));
                attributes.put("fieldType", "radio");
                attributes.put("fieldValue", items);
            } else {
                // For example, kind "decimal" maps to "number" and "boolean" to "switch". Any kind
                // absent from the table falls back to "text".
                attributes.put("fieldType", FIELD_TYPES.getOrDefault(field.getKind(), "text"));
            }
            fieldMap.put(field.getName(), attributes);
        }
        return fieldMap;
    }

    /**
     * Filled by the static block below at class load and only read afterwards, keyed by field
     * kind.
     */
    private static final Map<String, String> FIELD_TYPES = new HashMap<>();

    static {
        FIELD_TYPES.put("integer", "number");
        FIELD_TYPES.put("long", "number");
        FIELD_TYPES.put("decimal", "number");
        FIELD_TYPES.put("date", "date");
        FIELD_TYPES.put("boolean", "switch");
    }

    /**
     * 实体是否存在
     */
    public static boolean exists(String entityNumber) {
        if (StringUtils.isBlank(entityNumber)) {
            return false;
        }
        try {
            // A KDException from the lookup and a null result are both reported as not existing.
            return EntityMetadataCache.getDataEntityType(entityNumber) != null;
        } catch (KDException e) {
            return false;
        }
    }
}
