/*
 * Edit-page plugin for a merge rule that manages three field selections, header merge fields,
 * detail merge fields and fields to clear, each stored as a key string plus a display-name string.
 * The headconfig, itemconfig and clearconfig buttons all open the shared bdm_merge_field_config
 * dialog with the current keys, and closedCallBack routes the returned selectKeys and selectNames
 * into the matching pair. A change to deviationrule also switches which of two dependent rule
 * fields holds a value.
 */
package kd.imc.bdm.formplugin.mergeconfig;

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

/**
 * @Description 合并规则 编辑插件
 */
public class BillMergeConfigEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // New rules default to five detail merge keys; the names below are joined with "_" in the
        // same order, so the nth name labels the nth key.
        getModel().setValue("itemmergekey", String.join(",", "specification", "unit", "price", "policylogo", "policycontants"));
        String specificationName = ResManager.loadKDString("规格型号", "BillMergeConfigEditPlugin_1", "imc-bdm-formplugin", new Object[0]);
        String unitName = ResManager.loadKDString("单位", "BillMergeConfigEditPlugin_2", "imc-bdm-formplugin", new Object[0]);
        String priceName = ResManager.loadKDString("单价", "BillMergeConfigEditPlugin_3", "imc-bdm-formplugin", new Object[0]);
        String policyLogoName = ResManager.loadKDString("是否享受优惠", "BillMergeConfigEditPlugin_4", "imc-bdm-formplugin", new Object[0]);
        String policyContentsName = ResManager.loadKDString("优惠政策内容", "BillMergeConfigEditPlugin_5", "imc-bdm-formplugin", new Object[0]);
        getModel().setValue("itemmergename", String.join("_", specificationName, unitName, priceName, policyLogoName, policyContentsName));
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"headconfig", "itemconfig","clearconfig"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "headconfig":
            case "itemconfig":
            case "clearconfig":
                openFieldConfigPage(control.getKey());
                break;
            default:
                break;
        }
    }

    private void openFieldConfigPage(String key) {
        Map<String, Object> customParam = new HashMap<>();
        // Only headconfig counts as a bill-level selection; itemconfig and clearconfig both send
        // false and start from itemmergekey.
        boolean isBill = "headconfig".equals(key);
        customParam.put("isBill", isBill);
        customParam.put("selectFields", getModel().getValue(isBill ? "billmergekey" : "itemmergekey"));
        // For clearing, the marker key is added and selectFields is replaced with clearitemkey,
        // overriding the value set just above.
        if ("clearconfig".equals(key)) {
            customParam.put("clearconfig", "clearconfig");
            customParam.put("selectFields", getModel().getValue("clearitemkey"));
        }
        String clearTitle = ResManager.loadKDString("清空字段", "BillMergeConfigEditPlugin_6", "imc-bdm-formplugin", new Object[0]);
        String billTitle = ResManager.loadKDString("单据合并字段选择", "BillMergeConfigEditPlugin_7", "imc-bdm-formplugin", new Object[0]);
        String itemTitle = ResManager.loadKDString("明细合并字段选择", "BillMergeConfigEditPlugin_8", "imc-bdm-formplugin", new Object[0]);
        // Title precedence: clearconfig first, then headconfig, otherwise the detail title.
        ViewUtil.openDialog(this,
                "clearconfig".equals(key)?clearTitle:"headconfig".equals(key) ? billTitle : itemTitle, customParam,
                "bdm_merge_field_config", "bdm_merge_field_config");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("deviationrule".equals(name)) {
            // Only the first change in the set is read. Value "1" sets nodeviationmergerule to "1"
            // and clears deviationrewriterule; any other value, null included, does the reverse,
            // so after this handler exactly one of the two is set.
            if ("1".equals(e.getChangeSet()[0].getNewValue())) {
                getModel().setValue("deviationrewriterule", null);
                getModel().setValue("nodeviationmergerule", "1");
            } else {
                getModel().setValue("nodeviationmergerule", null);
                getModel().setValue("deviationrewriterule", "1");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // A non-blank clearconfig value marks a clear-field result, so it fills the clear pair;
        // otherwise isBill from the return data picks the header or detail fields.
        if(StringUtils.isNotBlank(returnData.get("clearconfig"))){
            getModel().setValue("clearitemkey",returnData.get("selectKeys"));
            getModel().setValue("clearitemname",returnData.get("selectNames"));
        }else{
            Boolean isBill = (Boolean) returnData.get("isBill");
            getModel().setValue(isBill ? "billmergekey" : "itemmergekey", returnData.get("selectKeys"));
            getModel().setValue(isBill ? "billmergename" : "itemmergename", returnData.get("selectNames"));
        }
    }
}
