/*
 * An operation plugin for bdm_invice_title_strate. Before the operation it loads extra fields and
 * registers InvoiceTitleFormValidator to check the records.
 */
package kd.imc.bdm.formplugin.invoicetitle.strategy.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.formplugin.invoicetitle.strategy.op.validator.InvoiceTitleFormValidator;

/**
 * description:
 * <pre>
 *     校验服务
 * </pre>
 *
 */
public class InvoiceTitleOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the keys returned by PropertieUtil for this entity to the fields loaded for the
        // operation, so that the validator can read them.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("bdm_invice_title_strate"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加表单校验器
        e.addValidator(new InvoiceTitleFormValidator());
    }
}
