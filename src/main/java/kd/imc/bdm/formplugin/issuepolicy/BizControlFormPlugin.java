/*
 * Handles the issuing-control form. It defaults org and useorg to the current request organization
 * and keeps useorg equal to org. It also clears account, drawer and devno when the channel type
 * changes, and blocks "all channels available" while channel rows exist. Clicking the account
 * field looks up the org's seller tax number and opens bdm_choose_account_dialog with action id
 * "chooseAccount". closedCallBack then writes the returned values into the first selected
 * entrychannel row.
 */
package kd.imc.bdm.formplugin.issuepolicy;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票控制
 */
public class BizControlFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("account");
        addItemClickListeners("advcontoolbarap1");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        switch (control.getKey()) {
            case "account":
                // 组织
                DynamicObject orgDynamicObject = (DynamicObject)this.getModel().getValue("org");
                // The org value is read as a DynamicObject, and its id selects the seller
                // information.
                SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrg(orgDynamicObject.getLong("id"));
                // Without seller information there is no tax number to pass, so the dialog is not
                // opened.
                if (saleInfoByOrg == null) {
                    String tipMsg = ResManager.loadKDString("组织还未配置企业", "BizControlFormPlugin_0",
                        "imc-bdm-formplugin");
                    this.getView().showTipNotification(tipMsg);
                    return;
                }
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("taxNo", saleInfoByOrg.getSaleTaxNo());
                // The action id given here is the one closedCallBack matches to handle the
                // dialog's result.
                ViewUtil.openDialog(this, customParams, "bdm_choose_account_dialog", "chooseAccount");

                break;
            default:
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "newentry":
                // 默认不勾选
                this.getModel().setValue("channelenable", false);
                break;
            default:
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only an empty org is filled in, so a bill that already has an org keeps its org and
        // useorg.
        if (this.getModel().getValue("org") == null) {
            this.getModel().setValue("org", RequestContext.get().getOrgId());
            this.getModel().setValue("useorg", RequestContext.get().getOrgId());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            case "useorg":
                // 使用组织变化时重置为‘组织’字段的值
                this.getModel().setValue("useorg", this.getModel().getValue("org"));
                break;
            case "channeltype":
                // Changing the channel type clears the values picked for the previous type.
                this.getModel().setValue("account", null);
                this.getModel().setValue("drawer", null);
                this.getModel().setValue("devno", null);
                break;
            case "channelenable":
                // 已填开票通道时不可勾选‘全部通道可用’
                if (this.getModel().getValue("channelenable").toString().equals("true")) {
                    EntryGrid channelGrid = this.getView().getControl("entrychannel");
                    // A non-zero end index on the channel grid is treated as "rows exist". In that
                    // case the flag is set back to false and a tip explains why.
                    if (channelGrid.getEntryData().getEndIndex() != 0) {
                        this.getModel().setValue("channelenable", false);
                        String tipMsg = ResManager.loadKDString("已填开票通道，不可选择‘全部通道可用’", "BizControlFormPlugin_1",
                            "imc-bdm-formplugin");
                        this.getView().showTipNotification(tipMsg);
                    }
                }
                break;
            default:

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("chooseAccount".equals(actionId)) {
            // A null return means the dialog closed without data, for example without pressing its
            // OK button.
            HashMap<String, Object> returnData = (HashMap<String, Object>)closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            EntryGrid entryentity = this.getView().getControl("entrychannel");
            int[] selectRows = entryentity.getSelectRows();
            // Each returned key, here account and drawer, is used directly as a field name and
            // written to the first selected channel row.
            Iterator<Map.Entry<String, Object>> iterator = returnData.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                this.getModel().setValue(entry.getKey(), entry.getValue(), selectRows[0]);
            }

        }
    }
}
