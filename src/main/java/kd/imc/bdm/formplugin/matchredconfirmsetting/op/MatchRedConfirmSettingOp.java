/*
 * Save operation plugin that registers MatchRedConfirmSettingSaveValidator so its checks run on
 * the records the operation processes.
 */
package kd.imc.bdm.formplugin.matchredconfirmsetting.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imc.bdm.formplugin.matchredconfirmsetting.op.validator.MatchRedConfirmSettingSaveValidator;

/**
 * @Description 红字确认单匹配配置操作类
 */
public class MatchRedConfirmSettingOp  extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new MatchRedConfirmSettingSaveValidator());
    }

}
