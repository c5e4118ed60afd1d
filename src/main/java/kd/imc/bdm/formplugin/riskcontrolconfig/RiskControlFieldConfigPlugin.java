/*
 * Field picker dialog for risk-control comparison. On creation it fills a transfer control with
 * the fields of the entity named by formId, or of its entry itemId, preselecting selectKeysValue.
 * On OK it returns the chosen keys and names to the parent and closes. The selectKeys and
 * selectNames parameters are passed back as received.
 */
package kd.imc.bdm.formplugin.riskcontrolconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.transfer.TransferNode;

/**
 * 管控比对字段选择(bdm_risk_ct_field_config)：列出管控范围单据头(或明细 itemId)的字段，返回所选字段标识与名称
 */
public class RiskControlFieldConfigPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String itemId = (String) params.get("itemId");
        // Header properties of formId are used unless an entry is named below.
        Iterable<IDataEntityProperty> properties = EntityMetadataCache.getDataEntityType((String) params.get("formId")).getProperties();
        // A non-blank itemId replaces the header fields with the fields of that entry's row type.
        if (StringUtils.isNotBlank(itemId)) {
            properties = ((EntryProp) EntityMetadataCache.getDataEntityType((String) params.get("formId")).getProperty(itemId))
                .getItemType().getProperties();
        }
        List<TransferNode> nodes = new ArrayList<>();
        for (IDataEntityProperty property : properties) {
            // Entry properties are left out, so only single fields are offered.
            if (!(property instanceof EntryProp)) {
                nodes.add(new TransferNode(property.getName(), property.getDisplayName().getLocaleValue(), Boolean.FALSE));
            }
        }
        String selected = (String) params.get("selectKeysValue");
        TransferContainer transfer = this.getControl("transfercontainerap");
        // Preselected keys arrive comma-separated, and blank text means nothing is preselected.
        transfer.setTransferListData(nodes, StringUtils.isBlank(selected) ? new ArrayList<>() : Arrays.asList(selected.split(",")));
    }

    @Override
    public void click(EventObject evt) {
        // Any click other than btnok is ignored.
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        TransferContainer transfer = this.getControl("transfercontainerap");
        List<String> keys = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<Object> chosen = transfer.getSelectedData();
        // Each selected item is a map whose id is the field key and whose text is its display
        // name.
        for (Object selected : chosen == null ? new ArrayList<>() : chosen) {
            keys.add(String.valueOf(((Map<?, ?>) selected).get("id")));
            names.add(String.valueOf(((Map<?, ?>) selected).get("text")));
        }
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (chosen == null) {
            // 未移动字段时，返回打开时的选择
            keys.add(Objects.toString(params.get("selectKeysValue"), ""));
            // The leading underscore is stripped from the stored names so the joined result does
            // not start with one.
            names.add(Objects.toString(params.get("selectNamesValue"), "").replaceFirst("^_", ""));
        }
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put("selectKeys", params.get("selectKeys"));
        returnData.put("selectNames", params.get("selectNames"));
        // Keys are joined with commas and names with underscores. E.g. fields a and b named A and
        // B give "a,b" and "A_B".
        returnData.put("displaySelectKeys", String.join(",", keys));
        returnData.put("displaySelectNames", String.join("_", names));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
