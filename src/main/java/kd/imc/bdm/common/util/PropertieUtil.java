/*
 * Lists an entity's field names from cached metadata, with entry fields written as entry.field,
 * either as a list or joined with commas. The defaults differ: the comma form excludes entry
 * fields unless asked, while addFieldKey(entityName) includes them.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 实体字段
 */
public class PropertieUtil {

    /**
     * 实体的全部表头字段，逗号分隔
     */
    public static String getAllPropertiesSplitByComma(String entityName) {
        // The default excludes entry fields.
        return getAllPropertiesSplitByComma(entityName, false);
    }

    /**
     * 实体的全部字段，逗号分隔；withEntry 时包含分录字段(分录标识.字段)
     */
    public static String getAllPropertiesSplitByComma(String entityName, boolean withEntry) {
        return String.join(",", addFieldKey(entityName, withEntry));
    }

    /**
     * 实体的全部字段，含分录字段
     */
    public static List<String> addFieldKey(String entityName) {
        // The default includes entry fields, the opposite of the comma-joined default.
        return addFieldKey(entityName, true);
    }

    /**
     * 实体的全部字段；withEntry 时包含分录字段(分录标识.字段)
     */
    public static List<String> addFieldKey(String entityName, boolean withEntry) {
        List<String> names = new ArrayList<>();
        // "id" is always listed first.
        names.add("id");
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (property instanceof EntryProp) {
                if (withEntry) {
                    for (IDataEntityProperty entryProperty : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                        // For example, entry "items" with field "amount" gives "items.amount".
                        // Properties inside an entry are listed one level deep, without further
                        // recursion.
                        names.add(property.getName() + "." + entryProperty.getName());
                    }
                }
            } else {
                names.add(property.getName());
            }
        }
        return names;
    }
}
