package kd.imc.bdm.common.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;

/**
 * 过滤方案
 */
public class SchemeHelper {

    /**
     * 过滤表格的条件(JSON)，无过滤行时为空串
     */
    public static String getFilterStr(FilterGrid filterGrid) {
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        if (filterCondition == null || filterCondition.getFilterRow().isEmpty()) {
            return "";
        }
        return SerializationUtils.toJsonString(filterCondition);
    }
}
