/*
 * Resolves organizations to enterprise data and back. From an organization it finds the enterprise
 * base record referenced by its epinfo field, the qualification record linked to that enterprise,
 * and the seller tax number taken from the enterprise number. A tax number resolves back to an
 * organization through the same link. Every call loads from the data service.
 */
package kd.imc.bdm.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;

/**
 * 组织的企业信息
 */
public class TaxUtils {

    /**
     * Loads the organization by id, then delegates; a missing organization yields null through the
     * overload.
     */
    public static DynamicObject getEpInfoByOrg(Long orgId) {
        return getEpInfoByOrg(BusinessDataServiceHelper.loadSingle(orgId, "bdm_org"));
    }

    /**
     * 组织所属企业的资质信息(bdm_enterprise_info)，没有时为 null
     */
    public static DynamicObject getEpInfoByOrg(DynamicObject org) {
        // A null organization, or one whose enterprise id reads as 0, is treated as having no
        // enterprise and returns before querying.
        long epInfoId = org == null ? 0L : DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
        if (epInfoId == 0L) {
            return null;
        }
        // The qualification record is found through its link to the enterprise id, loading only
        // the tobacco-related fields.
        return BusinessDataServiceHelper.loadSingle("bdm_enterprise_info",
                "id,epinfo,tobaccomark,tobaccoexpirestarttime,tobaccoexpireendtime",
                new QFilter("epinfo", "=", epInfoId).toArray());
    }

    /**
     * 开票组织所属的企业(bdm_enterprise_baseinfo)，没有时为 null
     */
    public static DynamicObject getEnterpriseDynamicObjectByOrg(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        // Returns the enterprise reference held on the organization rather than loading it
        // separately.
        return org == null ? null : org.getDynamicObject("epinfo");
    }

    /**
     * 当前组织所属企业的税号，未配置企业时为 null
     */
    public static String getCurrentOrgTaxNo() {
        // Uses the organization of the current request context.
        SaleInfo saleInfo = getSaleInfoByOrg(RequestContext.get().getOrgId());
        return saleInfo == null ? null : saleInfo.getSaleTaxNo();
    }

    /**
     * 组织所属企业的销方信息，组织未配置企业时为 null
     */
    public static SaleInfo getSaleInfoByOrg(long orgId) {
        DynamicObject enterprise = getEnterpriseDynamicObjectByOrg(orgId);
        if (enterprise == null) {
            return null;
        }
        SaleInfo saleInfo = new SaleInfo();
        // The enterprise number serves as the tax number, the same field
        // getOrgDynamicObjectByTaxNo filters on.
        saleInfo.setSaleTaxNo(enterprise.getString("number"));
        return saleInfo;
    }

    /**
     * 企业税号所属的开票组织，没有时为 null
     */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        // The first query loads only the id, then the full record is loaded by key so all fields
        // are available. If several organizations share the tax number, one of them is returned.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "id", new QFilter("epinfo.number", "=", taxNo).toArray());
        return org == null ? null : BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bdm_org");
    }

    /**
     * 卷烟企业资质：1、2
     */
    public static boolean isTobaccoMark(String mark) {
        // Null or any other value gives false.
        return "1".equals(mark) || "2".equals(mark);
    }
}
