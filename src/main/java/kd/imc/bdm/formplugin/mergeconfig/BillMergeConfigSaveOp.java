/*
 * Writes an audit log entry when an existing merge rule strategy is saved, at the start of the
 * operation's transaction. The stored copy is loaded by primary key and compared with the incoming
 * object, and the result goes into a description with the organization name and rule number.
 */
package kd.imc.bdm.formplugin.mergeconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcLogHelper;

/**
 * 合并策略规则保存操作
 *
 */
public class BillMergeConfigSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // New records fail this check and get no log entry; only rows already read from the
            // database are compared.
            if (dynamicObject.getDataEntityState().getFromDatabase()) {
                DynamicObject old = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "bdm_merge_rule_strategy");
                String desc = String.format(ResManager.loadKDString("组织[%1$s]，规则编号[%2$s]修改：[%3$s]", "BillMergeConfigSave_0", "imc-bdm-formplugin", new Object[0]), old.getDynamicObject("org").get("name"),
                        old.getString("number"),
                        ImcLogHelper.compareDynamic(old, dynamicObject));
                ImcLogHelper.addLog("bdm","bdm_merge_rule_strategy",ResManager.loadKDString("修改合并规则", "BillMergeConfigSave_1","imc-bdm-formplugin", new Object[0]),desc);
            }
        }
    }
}
