/*
 * Answers organisation questions for the invoice cloud: an org's subtree, the part of a bdm_org
 * subtree not bound to an enterprise, whether the current org has been brought in, and which
 * enterprises the current user may view. The enterprise methods share getUserPermOrgs, which asks
 * the permission service where the user holds the view item on bdm_enterprise_baseinfo, and
 * queryUserHasPermEnterprises, which turns that answer into enterprise rows.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * 组织与企业权限
 */
public class OrgHelper {

    /**
     * 组织的全部下级组织(includeSelf 时含自身)
     */
    public static List<Long> getChildrenOrgIds(long orgId, boolean includeSelf) {
        // Recurses depth first with one query per org, so a parent comes before its children.
        // Example: A with children B and C, and B with child D, includeSelf true, gives A, B, D,
        // C.
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.add(orgId);
        }
        for (DynamicObject child : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "=", orgId).toArray())) {
            // Children always include themselves so the whole subtree comes back; includeSelf only
            // affects the top org.
            ids.addAll(getChildrenOrgIds(child.getLong("id"), true));
        }
        return ids;
    }

    /**
     * 开票组织(bdm_org)的下级中未绑定企业的组织及其同样未绑定的下级，includeSelf 时含自身
     */
    public static List<Long> getChildrenOrgIdsNotBindEnterprise(long orgId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.add(orgId);
        }
        for (DynamicObject child : QueryServiceHelper.query("bdm_org", "id,epinfo", new QFilter("parent", "=", orgId).toArray())) {
            // An epinfo of 0 means no bound enterprise; a bound child is left out together with
            // its whole subtree, even where deeper orgs are unbound.
            if (child.getLong("epinfo") == 0L) {
                ids.addAll(getChildrenOrgIdsNotBindEnterprise(child.getLong("id"), true));
            }
        }
        return ids;
    }

    /**
     * 当前组织须已引入发票云(开票组织 bdm_org)，否则不打开页面
     */
    public static void checkOrgIsImport(PreOpenFormEventArgs e) {
        long orgId = RequestContext.get().getOrgId();
        // Cancelling with a message stops the form from opening and shows the text instead.
        if (!QueryServiceHelper.exists("bdm_org", new QFilter("id", "=", orgId).toArray())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前组织未引入发票云，请先在组织管理中引入。", "OrgHelper_0", "imc-bdm-common"));
        }
    }

    /**
     * 主键在给定 id 中的过滤条件
     */
    public static QFilter getIdFilter(List<Long> ids) {
        return getIdFilter(ids, "id");
    }

    /**
     * 字段在给定 id 中的过滤条件
     */
    public static QFilter getIdFilter(List<Long> ids, String field) {
        return new QFilter(field, "in", ids);
    }

    /**
     * 当前用户有查看权限的组织所属企业的税号
     */
    public static Set<String> getUserHasPermTaxNo() {
        Set<String> taxNos = new LinkedHashSet<>();
        for (DynamicObject enterprise : queryUserHasPermEnterprises()) {
            // The enterprise number is used as the tax number; the LinkedHashSet drops duplicates
            // and keeps query order.
            taxNos.add(enterprise.getString("number"));
        }
        return taxNos;
    }

    /**
     * 当前用户有查看权限的企业：有全部组织权限时 hasAllOrgPerm，否则为企业 id
     */
    public static HasPermOrgResultImpl getUserHasPermEpInfo() {
        // With permission on all orgs the id list is empty and the flag alone stands for every
        // enterprise.
        if (getUserPermOrgs().hasAllOrgPerm()) {
            return new HasPermOrgResultImpl(true, new ArrayList<>());
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject enterprise : queryUserHasPermEnterprises()) {
            ids.add(enterprise.getLong("id"));
        }
        return new HasPermOrgResultImpl(false, ids);
    }

    private static HasPermOrgResult getUserPermOrgs() {
        // The context's user id is a string and is parsed to long; the check uses the view
        // permission item on the enterprise entity.
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()),
                "bdm", "bdm_enterprise_baseinfo", ImcPermItemEnum.ITEM_VIEW.getPermId());
    }

    private static DynamicObjectCollection queryUserHasPermEnterprises() {
        HasPermOrgResult permOrgs = getUserPermOrgs();
        // With all-org permission the filter is left null so no org condition is applied.
        QFilter filter = permOrgs.hasAllOrgPerm() ? null : new QFilter("org", "in", permOrgs.getHasPermOrgs());
        return QueryServiceHelper.query("bdm_enterprise_baseinfo", "id,number", new QFilter[]{filter});
    }
}
