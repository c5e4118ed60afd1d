/*
 * Copies values by field name between a form's data model and a DynamicObject in both directions,
 * and from a map into the model. Only names present on both sides are copied; names missing on
 * either side are skipped silently. Copying the page into a new or existing object is delegated to
 * DynamicObjectUtil.copyDynamicObject.
 */
package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据对象与页面模型之间按同名字段复制
 */
public class ModelUtil {

    /**
     * 数据对象的值写入页面同名字段
     */
    public static void setModelValueFromDynamicObject(DynamicObject source, AbstractFormPlugin plugin) {
        // The page's data entity is used only to check which field names exist on the form.
        DynamicObject model = plugin.getModel().getDataEntity();
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            // Entry collections are never copied in this direction; only header fields the form
            // also has.
            if (!(property instanceof EntryProp) && model.getDynamicObjectType().getProperty(property.getName()) != null) {
                plugin.getModel().setValue(property.getName(), source.get(property.getName()));
            }
        }
    }

    /**
     * 页面表头与分录的同名字段写入数据对象(分录按行新增)
     */
    public static void setModelAndEntryValueFromDynamicObject(DynamicObject target, AbstractFormPlugin plugin) {
        DynamicObject model = plugin.getModel().getDataEntity();
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            // Target fields with no same-named page property are skipped.
            IDataEntityProperty source = model.getDynamicObjectType().getProperty(property.getName());
            if (source == null) {
                continue;
            }
            // Entry rows are copied only when both sides are entries. Page rows are appended after
            // the target's existing rows, so calling this twice on the same target doubles them.
            if (property instanceof EntryProp && source instanceof EntryProp) {
                for (DynamicObject row : model.getDynamicObjectCollection(source.getName())) {
                    DynamicObject targetRow = target.getDynamicObjectCollection(property.getName()).addNew();
                    for (IDataEntityProperty field : targetRow.getDynamicObjectType().getProperties()) {
                        // Within a row, only fields the page row also has are copied; the rest
                        // keep the new row's defaults.
                        if (row.getDynamicObjectType().getProperty(field.getName()) != null) {
                            targetRow.set(field.getName(), row.get(field.getName()));
                        }
                    }
                }
            } else if (!(property instanceof EntryProp)) {
                target.set(property.getName(), model.get(source.getName()));
            }
        }
    }

    /**
     * 参数中与页面字段同名的值写入页面
     */
    public static void setModelValueFromMap(Map<String, Object> values, AbstractFormPlugin plugin) {
        DynamicObject model = plugin.getModel().getDataEntity();
        values.forEach((key, value) -> {
            // Keys with no page field are ignored, and values are written in the map's iteration
            // order.
            if (model.getDynamicObjectType().getProperty(key) != null) {
                plugin.getModel().setValue(key, value);
            }
        });
    }

    /**
     * 页面同名字段的值写入新的实体数据对象
     */
    public static DynamicObject getModelValue2DynamicObject(String entityName, AbstractFormPlugin plugin) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entityName);
        // A new empty object of the entity is filled by the overload below and returned.
        getModelValue2DynamicObject(target, plugin);
        return target;
    }

    /**
     * 页面同名字段的值写入数据对象(主键不变)
     */
    public static void getModelValue2DynamicObject(DynamicObject target, AbstractFormPlugin plugin) {
        // The page's data entity is passed as source and target as destination.
        DynamicObjectUtil.copyDynamicObject(plugin.getModel().getDataEntity(), target);
    }
}
