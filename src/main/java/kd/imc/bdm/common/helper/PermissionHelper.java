package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * 功能权限校验：当前用户在当前组织没有权限项时拒绝
 */
public class PermissionHelper {

    public static void checkPermission(AbstractFormPlugin plugin, ImcPermItemEnum permItem) {
        checkPermission("bdm", plugin.getView().getEntityId(), permItem);
    }

    public static void checkPermission(String appId, String entityNumber, ImcPermItemEnum permItem) {
        int result = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
                RequestContext.get().getOrgId(), appId, entityNumber, permItem.getPermId());
        if (result != 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("无“%s”权限，请联系管理员。", "PermissionHelper_0",
                    "imc-bdm-common"), permItem.getName()));
        }
    }
}
