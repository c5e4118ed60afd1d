package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据对象取值
 */
public class DynamicObjectUtil {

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
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}
