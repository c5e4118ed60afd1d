/*
 * Checks the current user's function permissions in the current org and lists the orgs where a
 * permission item is held. The plugin overload uses app bdm and the view's entity; a missing
 * permission throws KDBizException naming the item, which stops the caller's operation.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * 功能权限校验：当前用户在当前组织没有权限项时拒绝
 */
public class PermissionHelper {

    public static void checkPermission(AbstractFormPlugin plugin, ImcPermItemEnum permItem) {
        // The app is bdm and the entity id comes from the plugin's view.
        checkPermission("bdm", plugin.getView().getEntityId(), permItem);
    }

    /**
     * 当前用户在实体上有该权限项的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityNumber, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()), "bdm", entityNumber, permItemId);
    }

    public static void checkPermission(String appId, String entityNumber, ImcPermItemEnum permItem) {
        int result = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
                RequestContext.get().getOrgId(), appId, entityNumber, permItem.getPermId());
        // Any result other than 1 counts as no permission.
        if (result != 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("无“%s”权限，请联系管理员。", "PermissionHelper_0",
                    "imc-bdm-common"), permItem.getName()));
        }
    }
}
