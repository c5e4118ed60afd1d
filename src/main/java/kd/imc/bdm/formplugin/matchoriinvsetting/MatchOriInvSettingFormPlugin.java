/*
 * Maintains the settings for matching original invoices: which item fields and which invoice
 * fields make up the match key, plus an allowed deviation. Two buttons open a shared
 * field-selection dialog and pass it the current keys and an eventName. closedCallBack reads that
 * eventName from the returned map to write the chosen keys and display names back to the right
 * pair of fields. New records start with goods name plus merged tax code for items and invoice
 * type for invoices. Field changes keep the deviation value and the time range consistent.
 */
package kd.imc.bdm.formplugin.matchoriinvsetting;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;

public class MatchOriInvSettingFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Both button keys must be registered here for click to receive their events.
        this.addClickListeners("itemmatchconfig","invoicematchconfig");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        switch (control.getKey()){
            case "itemmatchconfig":
                openFieldConfigPage(control.getKey());
                break;
            case "invoicematchconfig":
                openFieldConfigPage(control.getKey());
                break;
            default:
        }
    }

    /**
     * isBill tells the dialog which mode to use: false for item fields, true for invoice fields.
     * eventName is echoed back in the returned map and is how closedCallBack tells the two apart.
     */
    private void openFieldConfigPage(String key) {
        Map<String, Object> customParam = new HashMap<>();
        if ("itemmatchconfig".equals(key)) {
            customParam.put("isBill", false);
            customParam.put("selectFields", this.getModel().getValue("itemmatchkey"));
            customParam.put("eventName", key);
            String tipMsg = ResManager.loadKDString("匹配明细字段选择","MatchOrInvSettingFormPlugin_0",
                    "imc-bdm-formplugin", new Object[0]);
            ViewUtil.openDialog(this,tipMsg,customParam,"bdm_merge_field_config","bdm_merge_field_config");
        } else if ("invoicematchconfig".equals(key)) {
            customParam.put("isBill", true);
            customParam.put("selectFields", this.getModel().getValue("invoicematchkey"));
            customParam.put("eventName", key);
            String tipMsg = ResManager.loadKDString("匹配发票字段选择","MatchOrInvSettingFormPlugin_1",
                    "imc-bdm-formplugin", new Object[0]);
            ViewUtil.openDialog(this,tipMsg,customParam,"bdm_merge_field_config","bdm_merge_field_config");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Keys are stored comma-separated and display names are joined with underscores, matching
        // the selectKeys and selectNames pair that closedCallBack later writes into the same
        // fields.
        this.getModel().setValue("itemmatchkey",String.join(",","goodsname","goodscode"));
        String tipMsg = ResManager.loadKDString("商品名称","MatchOrInvSettingFormPlugin_2",
                "imc-bdm-formplugin", new Object[0]);
        String tipMsg1 = ResManager.loadKDString("税收分类合并编码","MatchOrInvSettingFormPlugin_3",
                "imc-bdm-formplugin", new Object[0]);
        this.getModel().setValue("itemmatchfield",String.join("_",tipMsg,tipMsg1));
        this.getModel().setValue("invoicematchkey",String.join(",","invoicetype"));
        String tipMsg2 = ResManager.loadKDString("发票种类","MatchOrInvSettingFormPlugin_4",
                "imc-bdm-formplugin", new Object[0]);
        this.getModel().setValue("invoicematchfield",String.join("_",tipMsg2));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        switch (e.getProperty().getName()) {
            case "deviation":
                // Without a deviation type the value is left as entered. Only the percent type is
                // checked; other types skip both the rounding and the 100 limit.
                if (StringUtils.isBlank(getModel().getValue("deviationtype"))) {
                    return;
                } else if ("percent".equals(this.getModel().getValue("deviationtype")) && StringUtils.isNotBlank(getModel().getValue("deviation"))) {
                    // The value is rounded half-up to two places before the comparison, so 100.004
                    // becomes 100.00 and is accepted, while 100.005 becomes 100.01 and is
                    // rejected. On rejection the field keeps what was typed and only a
                    // notification is shown.
                    BigDecimal number = new BigDecimal(this.getModel().getValue("deviation").toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
                    if (number.compareTo(new BigDecimal("100")) > 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("百分百不能大于100%","MatchOriInvSettingFormPlugin_0",
                                "imc-bdm-formplugin", new Object[0]));
                    } else {
                        // Writing back the rounded text turns input such as 12.345 into 12.35.
                        this.getModel().setValue("deviation",number.toPlainString());
                    }
                    break;
                }
                break;
            case "deviationtype":
                // Changing the deviation type clears the value, so a number entered under one type
                // is not carried over to another.
                getModel().setValue("deviation",null);
                break;
            case "timerange":
                // A new time range makes any explicit start and end times invalid, so both are
                // cleared.
                getModel().setValue("starttime",null);
                getModel().setValue("endtime",null);
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The returned map carries eventName, selectKeys and selectNames. A null return leaves the
        // fields unchanged.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("itemmatchconfig".equals(returnData.get("eventName"))) {
            this.getModel().setValue("itemmatchkey", returnData.get("selectKeys"));
            this.getModel().setValue("itemmatchfield", returnData.get("selectNames"));
        }
        if ("invoicematchconfig".equals(returnData.get("eventName"))) {
            this.getModel().setValue("invoicematchkey", returnData.get("selectKeys"));
            this.getModel().setValue("invoicematchfield", returnData.get("selectNames"));
        }
    }
}
