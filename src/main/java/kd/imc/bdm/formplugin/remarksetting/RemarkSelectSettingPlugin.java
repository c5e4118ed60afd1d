/*
 * Builds an editable grid with one row per field passed in the "selectedData" custom parameter,
 * and returns the fields the user ticks to the calling form. afterCreateNewData fills the
 * entryentity rows in input order. For a remark given by "remarkId", it prefers the alias and
 * ticked state already stored for that remark. When btnok is clicked, the handler collects the
 * ticked rows into a map keyed by selectkey, tags each entry with the caller's "remarkType",
 * returns the map to the parent and closes the form.
 */
package kd.imc.bdm.formplugin.remarksetting;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.transfer.TransferNode;
import kd.imc.bdm.common.helper.RemarkHelper;

public class RemarkSelectSettingPlugin extends AbstractFormPlugin {

    private static final String FIELD_SELECT_MODAL = "bdm_remark_select_edit";
    private static final String FILE_NAME_CALLBACK = "fileNameCallBack";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获得控件的数据
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The "selectedData" parameter must be present and hold a JSON array of TransferNode; if
        // the key is missing, toString throws a NullPointerException before any row is written.
        List<TransferNode> selectList = JSON.parseArray(params.get("selectedData").toString(), TransferNode.class);
        // The stored lookup only runs when remarkId arrives as a Long; any other value leaves
        // selectRemarkArr null, so every row takes its defaults from the nodes.
        Object remarkId = this.getView().getFormShowParameter().getCustomParams().get("remarkId");

        // 若有保存的选取字段，则需优先展示保存的选取字段
        DynamicObject[] selectRemarkArr = null;
        // 查询是否已有选取数据
        if (remarkId instanceof Long) {
            selectRemarkArr = RemarkHelper.getSelectRemarkByRemarkId((Long) remarkId);
        }

        // 循环插入字段
        int index = 0;
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // index is the grid row being written and advances exactly once per node in whichever
        // branch handles it, so row i always holds node i. A new row is added only while index <
        // size - 1, so with three nodes rows are added after rows 0 and 1 but not after row 2. Row
        // 0 is written without creating a row, so this relies on the new entry already holding one
        // row.
        for (int i = 0; i < selectList.size(); i++) {
            // 单个子项
            TransferNode node = selectList.get(i);

            // 是否已经处理了当前字段
            boolean isSet = false;
            // 存在已有选取字段，优先采用已存数据
            if (selectRemarkArr != null && selectRemarkArr.length > 0) {
                // A node is matched to a saved record by comparing its id with selectkey; break
                // stops at the first match, so later saved records with the same key are ignored.
                for (DynamicObject selectRemark : selectRemarkArr) {
                    // 已存数据中包括了此字段
                    if (node.getId().equals(selectRemark.getString("selectkey"))) {
                        // 处理当前字段
                        this.getModel().setValue("selectkey", node.getId(), index);
                        this.getModel().setValue("selectname", node.getText(), index);
                        // The saved alias and ticked state override the defaults, so earlier edits
                        // reappear when the dialog is reopened.
                        this.getModel().setValue("selectalias", selectRemark.getString("selectalias"), index);
                        String selected = selectRemark.getString("selected");
                        this.getModel().setValue("selected", selected, index);

                        // 设置成已经处理了当前字段
                        isSet = true;

                        // 若不是最后一个字段，需要新增行
                        if (index < selectList.size() - 1) {
                            // 新增一行
                            this.getModel().createNewEntryRow("entryentity");
                        }

                        // 下一个字段开始，递增 index
                        index++;
                        break;
                    }
                }
            }
            // 若当前节点不处理（之前没进入循环或者是之前进入循环但是值没匹配到），则进来处理
            if (!isSet) {
                // 设置值
                this.getModel().setValue("selectkey", node.getId(), index);
                this.getModel().setValue("selectname", node.getText(), index);
                // With no saved match, the alias defaults to the node's display text and
                // "selected" is not set.
                this.getModel().setValue("selectalias", node.getText(), index);

                // 若不是最后一个字段，需要新增行
                if (index < selectList.size() - 1) {
                    // 新增一行
                    this.getModel().createNewEntryRow("entryentity");
                }

                // 下一个字段开始，递增 index
                index++;
            }
        }

        Label label = this.getControl("labelap");
        String tips = ResManager.loadKDString("已选字段信息是否需要在备注中展示，如需展示，请勾选展示字段。在单据下推到开票申请单的过程中，由于还取到编码规则无法生成单据编号，所以在下推过程中备注内容不显示单据编号。单据保存后才会显示备注信息。",
                "RemarkSelectSettingPlugin_0", "imc-bdm-formplugin");
        label.setText(tips);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only rows whose "selected" value is "1" are returned. Keying by selectkey means that, of
        // two rows with the same key, the later one wins.
        if ("btnok".equals(key)) {
            Map<String, Map<String, String>> map = new HashMap<>(4);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject object = entryEntity.get(i);
                Map<String, String> singleMap = new HashMap<>(4);
                String selected = object.getString("selected");
                if ("1".equals(selected)) {
                    singleMap.put("selectkey", object.getString("selectkey"));
                    singleMap.put("selectname", object.getString("selectname"));
                    singleMap.put("selectalias", object.getString("selectalias"));
                    // A missing "remarkType" custom parameter makes toString throw here, but only
                    // when at least one row is ticked.
                    singleMap.put("remarktype", this.getView().getFormShowParameter().getCustomParams().get("remarkType").toString());
                    map.put(object.getString("selectkey"), singleMap);
                }
            }
            // The data is handed back before close so that the parent's close callback receives
            // it; if nothing is ticked, the parent gets an empty map.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

}
