/*
 * Opens the stored e-invoice account record for the tax number given in the form's "taxno" custom
 * parameter. When new data is created, it checks the parameter, looks up the matching
 * bdm_einvoice_account id, and shows that record in view mode as a modal inside the flexpanelap
 * container. If the parameters are missing, the tax number is empty, or no record matches, it
 * shows an error notification and opens nothing.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:负责登录全电发票
 */
public class EInvoiceLoginPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("参数不能为空", "EInvoiceLoginPlugin_0", "imc-bdm-formplugin", new Object[0]));
            return;
        }
        String taxno = (String) customParams.get("taxno");
        if (StringUtils.isEmpty(taxno)) {
            this.getView().showErrorNotification(ResManager.loadKDString("参数不能为空", "EInvoiceLoginPlugin_0", "imc-bdm-formplugin", new Object[0]));
            return;
        }
        // Only the id is queried, because that is all the show parameter needs.
        DynamicObject object = QueryServiceHelper.queryOne("bdm_einvoice_account", "id", new QFilter("taxno", "=", taxno).toArray());
        if (object == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税号错误", "EInvoiceLoginPlugin_1", "imc-bdm-formplugin", new Object[0]));
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.setPkId(object.get("id"));
        param.setFormId("bdm_einvoice_account");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setTargetKey("flexpanelap");
        this.getView().showForm(param);
    }
}
