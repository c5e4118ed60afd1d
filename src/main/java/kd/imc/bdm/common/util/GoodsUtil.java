/*
 * Narrows a tax-classification-code list page by goods name, adding a fuzzy name filter only when
 * that filter would match at least one record.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品与税收分类编码
 */
public class GoodsUtil {

    /**
     * 按商品名称缩小税收分类编码列表：有名称相近的编码时只列出这些编码
     */
    public static void queryByGoodsName(String goodsName, ListShowParameter showParameter) {
        if (StringUtils.isBlank(goodsName)) {
            return;
        }
        // The trimmed name is wrapped in % for a contains match, so "paper" matches "copy paper".
        QFilter nameFilter = new QFilter("name", "like", "%" + goodsName.trim() + "%");
        // Existence is checked against the list's own entity first. When nothing matches, the list
        // stays unfiltered instead of showing empty.
        if (QueryServiceHelper.exists(showParameter.getBillFormId(), nameFilter.toArray())) {
            showParameter.getListFilterParameter().getQFilters().add(nameFilter);
        }
    }
}
