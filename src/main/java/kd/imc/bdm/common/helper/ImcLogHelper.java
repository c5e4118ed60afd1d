/*
 * Builds change text between two versions of an entity and writes operation log records.
 * compareDynamic walks the new object's properties, skips entries and fields the old object lacks,
 * and renders each value through text so base data shows by name. addLog saves a bos_log_operation
 * row stamped with the current user, org and time.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作日志
 */
public class ImcLogHelper {

    /**
     * 表头字段的修改：“字段名:原值->新值”，以分号分隔；基础资料取名称
     */
    public static String compareDynamic(DynamicObject old, DynamicObject now) {
        List<String> changes = new ArrayList<>();
        for (IDataEntityProperty property : now.getDynamicObjectType().getProperties()) {
            // Entry collections are skipped, so only header fields are compared; a property the
            // old type lacks is ignored, not reported as added.
            if (property instanceof EntryProp || old.getDynamicObjectType().getProperty(property.getName()) == null) {
                continue;
            }
            String before = text(old.get(property.getName()));
            String after = text(now.get(property.getName()));
            // Values compare as text, so 1 and "1" count as equal. Example: a field displayed as
            // Name changing from A to B adds "Name:A->B".
            if (!before.equals(after)) {
                changes.add(property.getDisplayName().getLocaleValue() + ":" + before + "->" + after);
            }
        }
        return String.join(";", changes);
    }

    /**
     * Base data renders as its name when its type has a name property, else as its primary key;
     * null becomes an empty string, so null and empty text compare equal.
     */
    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject data = (DynamicObject) value;
            return data.getDynamicObjectType().getProperty("name") != null ? String.valueOf(data.get("name"))
                    : String.valueOf(data.getPkValue());
        }
        return value == null ? "" : value.toString();
    }

    public static void addLog(String appId, String entityNumber, String opName, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("user", RequestContext.get().getUserId());
        log.set("org", RequestContext.get().getOrgId());
        log.set("bizapp", appId);
        log.set("bizobj", entityNumber);
        log.set("opname", opName);
        log.set("opdescription", description);
        // The log time is the server's current time, not an argument.
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
