/* Stand-in for the platform's entity-type helper: the filter columns of an entity. Columns are maps: fieldName,
 * fieldCaption, type, fieldType, entityId, compareGroupID, compareTypes (QFilter operators) and, for combos, items;
 * a basedata field gives two columns, by number and by name. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {
    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof BasedataProp) {
                columns.add(column(entityType, prop.getName() + ".number", (FieldProp) prop, "text"));
                columns.add(column(entityType, prop.getName() + ".name", (FieldProp) prop, "text"));
            } else if (prop instanceof FieldProp && !(prop instanceof EntryProp)) {
                columns.add(column(entityType, prop.getName(), (FieldProp) prop, ((FieldProp) prop).getKind()));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(MainEntityType entityType, String fieldName, FieldProp prop, String kind) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldCaption", prop.getDisplayName().getLocaleValue());
        column.put("type", kind);
        column.put("fieldType", kind);
        column.put("entityId", entityType.getName());
        boolean number = "integer".equals(kind) || "long".equals(kind) || "decimal".equals(kind) || "date".equals(kind);
        column.put("compareGroupID", number ? "number" : kind);
        column.put("compareTypes", number ? Arrays.asList("=", "!=", ">", ">=", "<", "<=")
                : "combo".equals(kind) ? Arrays.asList("=", "!=", "in") : Arrays.asList("=", "!=", "like", "in"));
        if (prop instanceof ComboProp) {
            column.put("items", new ArrayList<>(((ComboProp) prop).getItems().keySet()));
        }
        return column;
    }
}
