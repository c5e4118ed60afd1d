/*
 * Builds platform base-data filters that limit goods info and invoice title records to those an
 * organisation may use.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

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

    /**
     * 组织可用的开票方；org 为组织对象或主键
     */
    public static QFilter getInvTitleFilter(Object org) {
        // The org argument is turned into a long id by DynamicObjectUtil before the filter is
        // built.
        return BaseDataServiceHelper.getBaseDataFilter("bdm_invice_title_strate", DynamicObjectUtil.getDynamicObjectLongValue(org));
    }
}
