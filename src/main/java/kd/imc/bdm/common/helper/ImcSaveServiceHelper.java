/*
 * Wraps SaveServiceHelper save and update for a single object, an array or a list; save returns
 * what the platform returns for the saved objects.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据保存
 */
public class ImcSaveServiceHelper {

    public static Object save(DynamicObject dataEntity) {
        // Returns the first element, the result for the single object.
        return SaveServiceHelper.save(new DynamicObject[]{dataEntity})[0];
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }

    public static Object[] save(List<DynamicObject> dataEntities) {
        // The list is copied to an array, so list order is save order.
        return save(dataEntities.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        SaveServiceHelper.update(dataEntities);
    }
}
