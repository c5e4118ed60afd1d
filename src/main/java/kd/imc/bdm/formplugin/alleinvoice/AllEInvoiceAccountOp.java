/*
 * An operation service plug-in for the e-invoice account whose validator hook is empty, so it adds
 * no validators.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 描述 : 全票面电子发票账号操作扩展
 */
public class AllEInvoiceAccountOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

}
