/*
 * Adds AutoTaskBaseValidator to the operation's validators when the platform asks for them, so
 * each saved auto task passes through it.
 */
package kd.imc.bdm.formplugin.issuesetting.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imc.bdm.formplugin.issuesetting.validate.AutoTaskBaseValidator;

/**
 * 自动任务保存：校验任务字段
 */
public class AutoTaskSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AutoTaskBaseValidator());
    }
}
