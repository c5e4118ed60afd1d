/*
 * Runs the customs declaration remark configuration page and drives a three-level dialog chain
 * from it. The field button opens the field picker (CustomsFieldConfigPlugin). The picker opens
 * the remark detail dialog (CustomsRemarkModelPlugin), whose custom parameters come back up
 * through the picker to closedCallBack here. That callback copies the chosen keys and names into
 * the model and caches the per-field remark settings in the page cache under a key built from the
 * org id. Saving runs the "save" operation and then hands the saved ids to CustomsRemarkHelper.
 */
package kd.imc.bdm.formplugin.customsconfig;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.CustomsRemarkHelper;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomsConfigFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(CustomsConfigFormPlugin.class);

    private static final String FIELD_SETTING_BTN = "fieldsettingbtn";

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks arrive in itemClick, where only bar_save does anything; button
        // clicks arrive in click.
        this.addItemClickListeners("tbmain");
        this.addClickListeners(FIELD_SETTING_BTN);

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        switch (key) {
            case FIELD_SETTING_BTN:
                openFieldConfigPage();
                break;
            default:
                break;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "bar_save":
                saveCustomsConfig();
                break;
            default:
                break;
        }

    }

    private void saveCustomsConfig() {

        // Only the primary keys the save operation reports as successful are passed to the helper
        // along with this plugin.
        OperationResult result = this.getView().invokeOperation("save");
        List<Object> pkList = result.getSuccessPkIds();

        // 处理选择的字段
        CustomsRemarkHelper.saveSelectRemarkSetting(this, pkList);

    }

    /*
     * 打开备注字段选择页面
     */
    private void openFieldConfigPage() {

        // 已经选择的字段
        Map<String, Object> customParam = new HashMap<>();
        // The current comma-separated key list is sent so the picker can preselect those fields.
        customParam.put("selectFields", this.getModel().getValue("remarkselectkeys"));

        // 当前备注配置id
        if (((Long) this.getView().getModel().getDataEntity().getPkValue()).longValue() != 0L) {
            customParam.put("configId", this.getView().getModel().getDataEntity().getPkValue().toString());
        } else {
            customParam.put("configId", "");
        }

        // The key is per org, e.g. org 100 gives "settingRemark100". It holds the JSON cached by
        // closedCallBack, so settings edited in this page session but not yet saved are shown
        // again when the picker is reopened.
        String cache = this.getPageCache().get("settingRemark" + RequestContext.get().getOrgId());
        if (StringUtils.isNotBlank(cache)) {
            customParam.put("setSelectedMap", cache);
        }

        String tipMsg = ResManager.loadKDString("报关单备注字段选择",
                "CustomsFieldConfigPlugin_25", "imc-bdm-formplugin");
        // The action id given here is the one closedCallBack matches to recognise the picker's
        // return.
        ViewUtil.openDialog(this, tipMsg, customParam, "bdm_customs_field_config",
                "bdm_customs_field_config");

    }

    /*
     * 设置执行返回方法，处理选择的字段，显示在字段文本框中
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String actionId = closedCallBackEvent.getActionId();

        // 处理已选字段
        if (actionId.equals("bdm_customs_field_config")) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();

            // The picker can pass up null, for example when it forwards an empty return from the
            // remark dialog; in that case the model and cache are left unchanged.
            if (returnData == null) {
                return;
            }
            // 获取已配置字段值和字段名
            String selectKeys = String.valueOf(returnData.get("displaySelectKeys"));
            String selectNames = String.valueOf(returnData.get("displaySelectNames"));

            // The keys arrive comma-joined and the names underscore-joined, e.g. "billno,ddate"
            // and "NameA_NameB". After setting both fields, the returned setSelectedMap is
            // serialised to JSON into the same org-keyed cache entry that openFieldConfigPage
            // reads.
            this.getModel().setValue("remarkselectkeys", selectKeys);
            this.getModel().setValue("remarkselectnames", selectNames);

            // 当前页面缓存已经配置过的字段
            this.getPageCache().put("settingRemark" + RequestContext.get().getOrgId(),
                    SerializationUtils.toJsonString(returnData.get("setSelectedMap")));

        }

    }
}
