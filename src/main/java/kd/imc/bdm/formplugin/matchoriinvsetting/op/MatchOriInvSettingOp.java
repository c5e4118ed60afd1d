/*
 * Save-time validation for the original blue invoice matching setting: the validator added to the
 * operation checks each record and attaches a per-record error message instead of throwing, so the
 * remaining records are still checked.
 */
package kd.imc.bdm.formplugin.matchoriinvsetting.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 匹配原蓝票配置操作
 */
public class MatchOriInvSettingOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject matchSetting = dataEntity.getDataEntity();
                    // Equal values also fail, so starttime 8 with endtime 8 is rejected just like
                    // starttime 9 with endtime 8.
                    if (matchSetting.getInt("starttime") >= matchSetting.getInt("endtime")) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("可匹配原蓝票开票时间范围:结束时间不能小于或等于开始时间", "MatchOriInvSettingOp_0", "imc-bdm-formplugin", new Object[0]));
                    }
                }
            }
        });
    }
}
