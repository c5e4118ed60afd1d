package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织的企业信息
 */
public class TaxUtils {

    public static DynamicObject getEpInfoByOrg(Long orgId) {
        return getEpInfoByOrg(BusinessDataServiceHelper.loadSingle(orgId, "bdm_org"));
    }

    /**
     * 组织所属企业的资质信息(bdm_enterprise_info)，没有时为 null
     */
    public static DynamicObject getEpInfoByOrg(DynamicObject org) {
        long epInfoId = org == null ? 0L : DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
        if (epInfoId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bdm_enterprise_info", "id",
                new QFilter("epinfo", "=", epInfoId).toArray());
    }

    /**
     * 卷烟企业资质：1、2
     */
    public static boolean isTobaccoMark(String mark) {
        return "1".equals(mark) || "2".equals(mark);
    }
}
