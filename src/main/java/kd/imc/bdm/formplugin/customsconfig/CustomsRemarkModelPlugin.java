/*
 * Shows one entry row per field chosen in the picker so the user can set a display alias and a
 * "selected" value for each. Initial values come from the setSelectedMap JSON when the opener
 * supplies one. Otherwise they come from the stored bdm_customs_select_remark records for
 * remarkId, with the field name as a default. On confirm, the rows are gathered into a map keyed
 * by field key, and the dialog's whole custom-parameter map is returned to the picker with that
 * map stored as setSelectedMap.
 */
package kd.imc.bdm.formplugin.customsconfig;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 备注字段配置信息界面
 */

public class CustomsRemarkModelPlugin extends AbstractFormPlugin {

    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        // These parameters are set by CustomsFieldConfigPlugin before it opens this dialog.
        // selectKeys and selectNames are parallel lists.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String remarkId = (String) customParams.get("remarkId");

        List<String> selectKeys = (List<String>) customParams.get("selectKeys");
        List<String> selectNames = (List<String>) customParams.get("selectNames");
        String setSelectedMap = (String) customParams.get("setSelectedMap");

        // 获取是否配置过
        Map<String, DynamicObject> remarkMap = new HashMap<>(selectKeys.size());

        // remarkId is "" for an unsaved configuration, so no query runs. Otherwise it holds the
        // record's primary key as text and parses as a Long.
        if (StringUtils.isNotEmpty(remarkId)) {
            QFilter filter = new QFilter("remarkid", "=", Long.valueOf(remarkId));
            // 加载备注信息
            DynamicObject[] remarkArray = BusinessDataServiceHelper
                    .load("bdm_customs_select_remark",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_customs_select_remark", false),
                            filter.toArray());

            if (remarkArray.length > 0) {
                // 加入缓存
                for (DynamicObject remarkObj : remarkArray) {
                    // Rows are indexed by field key; a later record with the same key replaces an
                    // earlier one.
                    remarkMap.put(remarkObj.getString("selectkey"), remarkObj);
                }
            }
        }

        // 默认为空，批量新增分录行
        getView().getModel().batchCreateNewEntryRow(ENTRYENTITY, selectKeys.size());
        // Row i belongs to selectKeys[i] and takes its default name from selectNames[i].
        for (int i = 0; i < selectKeys.size(); i++) {
	        String selectKey = selectKeys.get(i);
	        getModel().setValue("selectkey", selectKey, i);
	        // A blank setSelectedMap means nothing was edited earlier in the opener's session.
	        // With no stored record, the alias defaults to the field name and selected to "".
	        if (StringUtils.isBlank(setSelectedMap)) {
	            getModel().setValue("selectname", selectNames.get(i), i);
	            DynamicObject remarkObj = remarkMap.get(selectKey);
	            String selectalias = remarkObj == null ? selectNames.get(i) : remarkObj.getString("selectalias");
	            getModel().setValue("selectalias", selectalias, i);
	
	            String selected = remarkObj == null ? "" : remarkObj.getString("selected");
	            getModel().setValue("selected", selected, i);
	
	        } else {
	            // 数据是用户当前页面配置信息
	
	            JSONObject json = JSONObject.parseObject(setSelectedMap);
	
	            // A key that is missing from the session JSON leaves that row with only its
	            // selectkey set.
	            JSONObject configJson = json.getJSONObject(selectKey);
	            if (null != configJson) {
		            getModel().setValue("selectname", configJson.get("selectname"), i);
		            getModel().setValue("selectalias", configJson.get("selectalias"), i);
		
		            getModel().setValue("selected", configJson.get("selected"), i);
	            }
	        }
        }


    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();
        String clickKey = control.getKey();

        switch (clickKey) {
            case "btnok":
                confirmRemarkInfo();
                break;
            default:
                break;
        }

    }

    /**
     * 将显示详情数据返回父界面
     */
    private void confirmRemarkInfo() {

        // Each map entry is keyed by selectkey, so if two rows share a key, the later row wins.
        Map<String, Object> map = new HashMap<>(4);

	    DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        Map<String, String> singleMap;
        for (int i = 0; i < entryEntity.size(); i++) {
	        DynamicObject object = entryEntity.get(i);
	        singleMap = new HashMap<>(4);
            String selected = object.getString("selected");
	        singleMap.put("selectkey", object.getString("selectkey"));
            singleMap.put("selectname", object.getString("selectname"));
            singleMap.put("selectalias", object.getString("selectalias"));
            singleMap.put("selected", selected);
            map.put(object.getString("selectkey"), singleMap);
        }
        Map<String, Object> currentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // The string setSelectedMap parameter is replaced by the map. Returning the whole
        // parameter map also carries displaySelectKeys and displaySelectNames back up the chain.
        currentCustomParams.put("setSelectedMap", map);
        this.getView().returnDataToParent(currentCustomParams);

        this.getView().close();

    }
}
