/*
 * Shows the e-invoice accounts configured for the tax number that the opener passes as the custom
 * parameter "taxNo". On new data, it loads the matching bdm_einvoice_account record and copies
 * each of its entry rows into this dialog's entryentity grid. Clicking btnok returns the account
 * and drawer of the first selected row to the parent and closes the dialog.
 */
package kd.imc.bdm.formplugin.issuepolicy;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 选择账号对话框页面
 */
public class BizChooseAccountDialogPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // btnok is the only control with a click listener, so it is the only key the click switch
        // handles.
        addClickListeners("btnok");

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        switch (control.getKey()) {
            case "btnok":
                EntryGrid entryentity = this.getView().getControl("entryentity");
                int[] selectRows = entryentity.getSelectRows();
                // With no row selected, the click does nothing and the dialog stays open.
                if (selectRows.length < 1) {
                    return;
                }
                HashMap<String, Object> returnData = new HashMap<>();
                // Only the first selected row is returned, even when several rows are selected.
                returnData.put("account", this.getView().getModel().getValue("account", selectRows[0]));
                returnData.put("drawer", this.getView().getModel().getValue("drawer", selectRows[0]));
                // The parent receives this map as the return data in its closed callback.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            default:
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String taxNo = (String)this.getView().getFormShowParameter().getCustomParams().get("taxNo");
        // Loads all properties of the account so that its entryentity rows are available below.
        DynamicObject accountDO =
            BusinessDataServiceHelper.loadSingle("bdm_einvoice_account", PropertieUtil.getAllPropertiesSplitByComma("bdm_einvoice_account", true), new QFilter("taxno", "=", taxNo).toArray());
        // When no account matches the tax number, a tip is shown and the grid stays empty.
        if (accountDO == null) {
            this.getView().showTipNotification(ResManager.loadKDString("税号未配置电子税局账号","BizChooseAccountDialogPlugin_0","imc-bdm-formplugin",
                    new Object[0]));
            return;
        }
        // Each pass appends one row and writes to index i. This lines up when the entry started
        // with no rows.
        for (int i = 0; i < accountDO.getDynamicObjectCollection("entryentity").size(); i++) {
            this.getView().getModel().createNewEntryRow("entryentity");
            DynamicObject item = accountDO.getDynamicObjectCollection("entryentity").get(i);
            this.getModel().setValue("account", item.getString("account"), i);
            this.getModel().setValue("drawer", item.getString("drawer"), i);
            this.getModel().setValue("isenable", item.getString("isenable"), i);
            this.getModel().setValue("isdefault", item.getString("isdefault"), i);
            this.getModel().setValue("accounttype", item.getString("accounttype"), i);
            this.getModel().setValue("defaultbusiness", item.getString("defaultbusiness"), i);
            this.getModel().setValue("logintype", item.getString("logintype"), i);
            this.getModel().setValue("loginstatus", item.getString("loginstatus"), i);
            this.getModel().setValue("authstatus", item.getString("authstatus"), i);
        }
    }
}
