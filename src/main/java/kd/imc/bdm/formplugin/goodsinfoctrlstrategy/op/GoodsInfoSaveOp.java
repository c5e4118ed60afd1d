/*
 * Save operation plugin that attaches the invoicing-item line validator.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imc.bdm.formplugin.goodsinfoctrlstrategy.op.validator.GoodsInfoItemValidator;

/**
 * 开票项保存：校验明细
 */
public class GoodsInfoSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registered here, the validator runs as part of each save of this entity.
        e.addValidator(new GoodsInfoItemValidator());
    }
}
