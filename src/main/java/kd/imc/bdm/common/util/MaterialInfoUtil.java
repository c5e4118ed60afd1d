/*
 * Loads a material's multi-unit conversion records, optionally narrowed to one unit, sorted by
 * sequence.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计量单位
 */
public class MaterialInfoUtil {

    /**
     * 物料的辅助计量单位换算记录(bd_multimeasureunit)，按顺序；unitId 不为空时只取该单位
     */
    public static DynamicObject[] querySourceUnitByMater(Object materialId, Object unitId) {
        QFilter filter = new QFilter("materialid", "=", materialId);
        // A null unitId loads every unit of the material.
        if (unitId != null) {
            filter.and("measureunitid", "=", unitId);
        }
        // Numerator and denominator carry each unit's conversion ratio, and results come back
        // ordered by seq.
        return BusinessDataServiceHelper.load("bd_multimeasureunit", "id,measureunitid,numerator,denominator,seq", filter.toArray(), "seq");
    }
}
