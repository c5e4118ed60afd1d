package kd.imc.bdm.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * 组织与企业权限
 */
public class OrgHelper {

    /**
     * 当前用户有查看权限的组织所属企业的税号
     */
    public static Set<String> getUserHasPermTaxNo() {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()),
                "bdm", "bdm_enterprise_baseinfo", ImcPermItemEnum.ITEM_VIEW.getPermId());
        QFilter filter = permOrgs.hasAllOrgPerm() ? null : new QFilter("org", "in", permOrgs.getHasPermOrgs());
        Set<String> taxNos = new LinkedHashSet<>();
        for (DynamicObject enterprise : QueryServiceHelper.query("bdm_enterprise_baseinfo", "number", new QFilter[]{filter})) {
            taxNos.add(enterprise.getString("number"));
        }
        return taxNos;
    }
}
