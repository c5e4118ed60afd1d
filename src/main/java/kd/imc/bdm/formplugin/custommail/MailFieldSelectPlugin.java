/*
 * Runs a dialog where the user picks fields in a transfer control, either for a file name or for a
 * remark. The opener passes a field map and the current comma-separated selection. The field nodes
 * are kept in the page cache so the starting selection can be rebuilt if the control reports none.
 * On OK, a selection of 1 to 20 fields either goes straight back to the parent as comma-joined
 * ids, or, when a remark type is given, opens a second dialog. That dialog's result comes back
 * through closedCallBack and is returned along with the ids.
 */
package kd.imc.bdm.formplugin.custommail;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.transfer.TransferNode;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.collections4.map.LinkedMap;

public class MailFieldSelectPlugin extends AbstractFormPlugin {
    /**
     * Form id of the remark detail dialog opened from click.
     */
    private static final String FIELD_SELECT_MODAL = "bdm_remark_select_edit";
    /**
     * Action id that links the remark dialog opened in click to its handling in closedCallBack.
     */
    private static final String FILE_NAME_CALLBACK = "fileNameCallBack";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String fileName = params.get("filename") + "";
        // "filedMap" is a JSON object mapping field id to display text. Parsing it into a
        // LinkedMap keeps its order for the transfer list.
        Map<String, String> fieldMap = JSON.parseObject(params.get("filedMap").toString(), LinkedMap.class);
        List<String> selected = null;
        if (StringUtils.isNotBlank(fileName)) {
            // "filename" holds the already chosen ids, for example "a,b" gives ["a", "b"] as the
            // starting selection.
            selected = Arrays.asList(fileName.split(","));
        }
        TransferContainer transfer = (TransferContainer) this.getControl("transfercontainerap");
        List<TransferNode> transferNodeListData = new ArrayList<>(10);
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            transferNodeListData.add(new TransferNode(entry.getKey(), entry.getValue(), Boolean.FALSE));
        }
        transfer.setTransferListData(transferNodeListData, selected);
        // The full node list is saved under "defaultSelected" for getInitSelected. This lets a
        // later request rebuild the starting selection without the field map.
        this.getPageCache().put("defaultSelected", SerializationUtils.toJsonString(transferNodeListData));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            TransferContainer transfer = (TransferContainer) this.getControl("transfercontainerap");
            List<Object> selectedData = transfer.getSelectedData();
            if (null == selectedData) {
                // When the control returns no selection, the starting selection from "filename" is
                // used instead.
                selectedData = this.getInitSelected(selectedData);
            }
            if (null == selectedData) {
                this.getView().close();
                return;
            }
            if (selectedData.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个字段作为文件名。",
                        "MailFieldSelectPlugin_0", "imc-bdm-formplugin"));
                return;
            } else if (selectedData.size() > 20) {
                this.getView().showTipNotification(ResManager.loadKDString("选择字段不能超过20行",
                        "MailFieldSelectPlugin_1", "imc-bdm-formplugin"));
                return;
            }
            // A non-blank remarkType sends the selection to the remark detail dialog instead of
            // back to the parent. The result then comes back through closedCallBack.
            if (StringUtils.isNotBlank(this.getView().getFormShowParameter().getCustomParams().get("remarkType"))) {
                String name = ResManager.loadKDString("已选备注详情", "MailFieldSelectPlugin_3", "imc-bdm-formplugin");
                Map<String, Object> map = new HashMap<>(4);
                map.put("remarkId", this.getView().getFormShowParameter().getCustomParams().get("remarkId"));
                map.put("selectedData", selectedData);
                map.put("remarkType", this.getView().getFormShowParameter().getCustomParam("remarkType"));
                ViewUtil.openDialog(this, name, map, FIELD_SELECT_MODAL, FILE_NAME_CALLBACK);
                return;
            }
            // Selected items are maps with an "id" key, so two items with ids "a" and "b" are
            // returned as "a,b".
            this.getView().returnDataToParent(StringUtils.join(selectedData.stream().map(
                    item -> ((LinkedHashMap) item).get("id") + "").toArray(), ","));
            this.getView().close();
        }

    }

    /**
     * Rebuilds {id, text} maps in the same shape the transfer control returns. It follows the
     * order of the "filename" ids, not the field map: "b,a" yields b then a. Ids with no matching
     * cached node are skipped, a repeated id is added twice, and a null argument becomes a new
     * list.
     */
    public List<Object> getInitSelected(List<Object> selectedData) {
        if (selectedData == null) {
            selectedData = new ArrayList<>(4);
        }
        String selectedStr = this.getPageCache().get("defaultSelected");
        String selectedKey = this.getView().getFormShowParameter().getCustomParams().get("filename") + "";
        List<String> selected = null;
        if (StringUtils.isNotBlank(selectedKey)) {
            selected = Arrays.asList(selectedKey.split(","));
        }
        List<TransferNode> selectedList = JSON.parseArray(selectedStr, TransferNode.class);
        if (selected != null) for (int j = 0; j < selected.size(); j++) {
            String selectKey = selected.get(j);
            for (int i = 0; i < selectedList.size(); i++) {
                Map<String, String> map = new LinkedHashMap<>();
                TransferNode transferNode = selectedList.get(i);
                String id = transferNode.getId();
                if (selectKey.equals(id)) {
                    map.put("id", transferNode.getId());
                    map.put("text", transferNode.getText());
                    selectedData.add(map);
                }
            }
        }
        return selectedData;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (FILE_NAME_CALLBACK.equals(actionId)) {
            TransferContainer transfer = (TransferContainer) this.getControl("transfercontainerap");
            // The selection is read again here, with the same fallback as click, because the ids
            // are returned together with the dialog's result.
            List<Object> selectedData = transfer.getSelectedData();
            if (null == selectedData) {
                selectedData = this.getInitSelected(selectedData);
            }
            if (null == selectedData) {
                this.getView().close();
                return;
            }
            Map selectMap = (Map) event.getReturnData();
            Map<String, String> map = new HashMap<>(2);
            map.put("selectKeys", StringUtils.join(selectedData.stream().map(item -> ((LinkedHashMap) item).get("id") + "").toArray(), ","));
            // The dialog's returned map is passed on as JSON, or as an empty string when the
            // dialog returned nothing.
            map.put("selected", selectMap == null ? "" : SerializationUtils.toJsonString(selectMap));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }

    }
}
