/*
 * Form plugin for the red confirmation matching setting that keeps two things filled: a generated
 * number and the list of detail match fields. A click on itemmatchconfig opens the
 * bdm_merge_field_config dialog with the current matchfields, and closedCallBack writes the
 * dialog's selection back into matchfields and itemmatchfield.
 */
package kd.imc.bdm.formplugin.matchredconfirmsetting;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * @Description 匹配红字确认单设置
 */
public class MatchRedConfirmFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"itemmatchconfig"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "itemmatchconfig":
                openFieldConfigPage(control.getKey());
                break;
            default:
                break;
        }
    }

    private void openFieldConfigPage(String key) {
        Map<String, Object> customParam = new HashMap<>();
        // isBill false and the eventName marker go along with the current field list;
        // closedCallBack only acts on return data carrying this same eventName.
        if ("itemmatchconfig".equals(key)) {
            customParam.put("isBill", false);
            customParam.put("selectFields", getModel().getValue("matchfields"));
            customParam.put("eventName", "matchRedConfirmConfig");
            String tipMsg = ResManager.loadKDString("匹配明细字段选择", "MatchRedConfirmForm_0", "imc-bdm-formplugin", new Object[0]);
            ViewUtil.openDialog(this, tipMsg, customParam, "bdm_merge_field_config", "bdm_merge_field_config");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // String.join with a single element gives just "taxrate", so a new record starts with tax
        // rate as its only match field.
        getModel().setValue("matchfields", String.join(",", "taxrate"));
        if(StringUtils.isBlank(getModel().getValue("number"))){
            // The number is "MRC-", then the current time as yyyyMMddHHmmss, then the RandomString
            // suffix; an existing value is kept.
            getModel().setValue("number", "MRC-" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + RandomString.nextString(6, true, false));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Repeated here so a record bound without a number, not only a newly created one, still
        // gets one.
        if(StringUtils.isBlank(getModel().getValue("number"))){
            getModel().setValue("number", "MRC-" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + RandomString.nextString(6, true, false));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("matchRedConfirmConfig".equals(returnData.get("eventName"))) {
            String selectKeys = (String) returnData.get("selectKeys");
            // taxrate always comes first: selectKeys "a,b" gives "taxrate,a,b", and a blank or
            // missing selection leaves just "taxrate".
            String matchFields = "taxrate";
            if (StringUtils.isNotBlank(selectKeys)) {
                matchFields += "," + selectKeys;
            }
            getModel().setValue("matchfields", matchFields);
            getModel().setValue("itemmatchfield", returnData.get("selectNames"));
        }
    }
}
