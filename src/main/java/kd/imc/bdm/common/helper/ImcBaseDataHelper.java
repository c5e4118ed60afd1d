package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料可用范围
 */
public class ImcBaseDataHelper {

    /**
     * 组织可用的开票项
     */
    public static QFilter getGoodsInfoFilter(long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter("bdm_goods_info", orgId);
    }
}
