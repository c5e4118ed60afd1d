/*
 * Converts platform data objects to and from fastjson JSON, maps and beans. dynamicObject2Json is
 * the base the other converters build on: references become their primary keys, and entries become
 * arrays of row objects, recursively. json2DynamicObjectContainItems goes the other way and
 * appends entry rows.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 数据对象取值
 */
public class DynamicObjectUtil {

    /**
     * 数据对象转 JSON：基础资料为主键，分录为行的数组
     */
    public static JSONObject dynamicObject2Json(DynamicObject object) {
        JSONObject json = new JSONObject();
        // id is written first; a property named id would overwrite it in the loop.
        json.put("id", object.getPkValue());
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (property instanceof EntryProp) {
                JSONArray rows = new JSONArray();
                // Entry values are cast directly, so they must be a non-null collection.
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(dynamicObject2Json(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            json.put(property.getName(), value);
        }
        return json;
    }

    /**
     * JSON 的值写入数据对象，含分录行
     */
    public static void json2DynamicObjectContainItems(JSONObject json, DynamicObject object) {
        // Keys unknown to the object type are ignored, except id, which is always set.
        for (String key : json.keySet()) {
            IDataEntityProperty property = object.getDynamicObjectType().getProperty(key);
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                JSONArray items = json.getJSONArray(key);
                for (int i = 0; items != null && i < items.size(); i++) {
                    // Rows are appended with addNew, so existing entry rows stay and a second call
                    // duplicates them; a missing array adds nothing.
                    json2DynamicObjectContainItems(items.getJSONObject(i), rows.addNew());
                }
            } else if (property != null || "id".equals(key)) {
                object.set(key, json.get(key));
            }
        }
    }

    /**
     * 数据对象转 Map(基础资料为主键)；withId 时含主键
     */
    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObject[] objects, boolean withId) {
        List<Map<String, Object>> rows = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            // Keeps the JSON key order in a LinkedHashMap; without withId the id entry is dropped.
            Map<String, Object> row = new LinkedHashMap<>(dynamicObject2Json(object));
            if (!withId) {
                row.remove("id");
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * 同名字段的值复制到目标数据对象(不含主键与分录)
     */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : target.getDynamicObjectType().getProperties()) {
            // Walks target properties, skipping entries, names the source lacks and the target
            // primary key, so neither the key nor entry rows are overwritten.
            if (!(property instanceof EntryProp) && source.getDynamicObjectType().getProperty(property.getName()) != null
                    && !property.getName().equals(target.getDynamicObjectType().getPrimaryKey().getName())) {
                target.set(property.getName(), source.get(property.getName()));
            }
        }
    }

    /**
     * 数据对象转 Java 对象，按字段标识(JSON 字段名)对应
     */
    public static <T> T dynamicObject2Bean(Class<T> clazz, DynamicObject object) {
        // Goes through JSON, so bean fields for references receive primary keys and entry fields
        // receive arrays.
        return dynamicObject2Json(object).toJavaObject(clazz);
    }

    /**
     * 基础资料对象或主键的长整型主键，空为 0
     */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().isEmpty()) {
            return 0L;
        }
        // A data object with key 7 gives 7, null or an empty string gives 0, and the text 12 gives
        // 12; non-numeric text throws NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}
