package kd.imc.bdm.common.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作日志
 */
public class ImcLogHelper {

    public static void addLog(String appId, String entityNumber, String opName, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("user", RequestContext.get().getUserId());
        log.set("org", RequestContext.get().getOrgId());
        log.set("bizapp", appId);
        log.set("bizobj", entityNumber);
        log.set("opname", opName);
        log.set("opdescription", description);
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
