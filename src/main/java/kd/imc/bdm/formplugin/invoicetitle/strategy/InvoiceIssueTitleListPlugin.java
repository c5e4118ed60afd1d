/*
 * Runs a one-time pass over all invoice title records when the list binds. The pass is guarded by
 * a flag stored in the configuration table under invoice_title_update_tag/update.
 */
package kd.imc.bdm.formplugin.invoicetitle.strategy;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 开票方列表插件
 */

public class InvoiceIssueTitleListPlugin extends AbstractListPlugin {

    public static final String INVOICE_TITLE_UPDATE_TAG = "invoice_title_update_tag";

    public static final String CACHE_KEY = "update";

    @Override
    public void afterBindData(EventObject e) {
        String tag = ImcConfigUtil.getValue(INVOICE_TITLE_UPDATE_TAG, CACHE_KEY);
        // A flag of "1" means the pass is done. Any other value runs the base-data control handler
        // on every title, loaded with all properties and no filter.
        if (!"1".equals(tag)) {
            DynamicObject[] titleArr =
                BusinessDataServiceHelper.load("bdm_invice_title_strate", PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate"),
                    null);
            for (DynamicObject title : titleArr) {
                // 按基础资料控制策略处理
                String name = title.getString("name");
                title.set("name", name);
                BaseDataServiceHelper.baseDataCtrlChangeHandler(title);
            }
            // Only a missing or blank flag saves the titles and writes the "1" record. A non-blank
            // value other than "1" repeats the handlers on each bind without saving.
            if (StringUtils.isBlank(tag)) {
                SaveServiceHelper.save(titleArr);
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
                object.set("config_type", INVOICE_TITLE_UPDATE_TAG);
                object.set("config_key", CACHE_KEY);
                object.set("config_value", "1");
                ImcSaveServiceHelper.save(object);
            }

        }
    }
}
