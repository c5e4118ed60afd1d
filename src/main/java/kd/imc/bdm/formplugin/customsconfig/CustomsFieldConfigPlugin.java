/*
 * Fills a transfer (shuttle) control with selectable fields and returns the user's choice to the
 * opening page. When the "formkey" custom parameter is present, it offers a fixed list of invoice
 * fields and returns the chosen keys as one comma-joined string. Otherwise it offers the fields of
 * the sim_declaration_bill entity whose names are in BILL_INCLUDE_FIELD. It then opens the remark
 * detail dialog and relays that dialog's return data upward. The node list built at startup is
 * cached in the page cache under "defaultSelected", so a confirm with nothing selected can rebuild
 * the preselected fields from it.
 */
package kd.imc.bdm.formplugin.customsconfig;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.transfer.TransferNode;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * description: 报关单配置 字段穿梭框
 */

public class CustomsFieldConfigPlugin extends AbstractFormPlugin {


    private static final Log log = LogFactory.getLog(CustomsFieldConfigPlugin.class);

    // 报关单补录包含字段
    private static ImmutableSet<String> BILL_INCLUDE_FIELD = new ImmutableSet.Builder()
            .add("billno", "entryid", "ieport", "ddate", "ieportname", "custrafmodename")
            .add("transportinfo", "supvmodecddename", "cutModeName", "contractno", "curtradenationcodename")
            .add("custradecountryname", "distinateportname", "despportcodename", "wraptypename", "attadocucdstr", "markno")
            .add("packno", "transmodename", "tradecurr", "tradecurrcode", "issuefromamount", "dealexchangerate",
                    "dealtotalfromamount").add("dealtotalamount", "issuetotalamount", "feecurr", "feeexchangerate", "feerate", "feeMark")
            .add("feeamount", "insurcurr", "insurexchangerate").add("insurrate", "insurlocalamount", "othercurr", "iedate")
            .build();

    /**
     * Builds the node list, preselects the keys passed in "selectFields" and caches the list. The
     * branch taken depends only on whether "formkey" is blank.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        Object formKey = this.getView().getFormShowParameter().getCustomParam("formkey");
        if (StringUtils.isNotBlank(formKey)) {
            // The capacity only presizes the list; it is not a limit on the number of nodes.
            List<TransferNode> transferNodeListData = new ArrayList<>(100);
            // 区分包不同的字段
            String tipMsg1 = ResManager.loadKDString("发票类型",
                    "CustomsFieldConfigPlugin_1", "imc-bdm-formplugin");
            String tipMsg2 = ResManager.loadKDString("发票代码",
                    "CustomsFieldConfigPlugin_2", "imc-bdm-formplugin");
            String tipMsg3 = ResManager.loadKDString("发票号码",
                    "CustomsFieldConfigPlugin_3", "imc-bdm-formplugin");
            String tipMsg4 = ResManager.loadKDString("开票日期",
                    "CustomsFieldConfigPlugin_4", "imc-bdm-formplugin");
            String tipMsg5 = ResManager.loadKDString("购方名称",
                    "CustomsFieldConfigPlugin_5", "imc-bdm-formplugin");
            String tipMsg6 = ResManager.loadKDString("购方纳税人识别号",
                    "CustomsFieldConfigPlugin_6", "imc-bdm-formplugin");
            String tipMsg7 = ResManager.loadKDString("购方地址电话",
                    "CustomsFieldConfigPlugin_7", "imc-bdm-formplugin");
            String tipMsg8 = ResManager.loadKDString("购方开户行及账号",
                    "CustomsFieldConfigPlugin_8", "imc-bdm-formplugin");
            String tipMsg9 = ResManager.loadKDString("购方手机",
                    "CustomsFieldConfigPlugin_9", "imc-bdm-formplugin");
            String tipMsg10 = ResManager.loadKDString("购方邮箱",
                    "CustomsFieldConfigPlugin_10", "imc-bdm-formplugin");
            String tipMsg11 = ResManager.loadKDString("销方名称",
                    "CustomsFieldConfigPlugin_11", "imc-bdm-formplugin");
            String tipMsg12 = ResManager.loadKDString("销方纳税人识别号",
                    "CustomsFieldConfigPlugin_12", "imc-bdm-formplugin");
            String tipMsg13 = ResManager.loadKDString("销方地址电话",
                    "CustomsFieldConfigPlugin_13", "imc-bdm-formplugin");
            String tipMsg14 = ResManager.loadKDString("销方开户行及账号",
                    "CustomsFieldConfigPlugin_14", "imc-bdm-formplugin");
            String tipMsg15 = ResManager.loadKDString("开票类型",
                    "CustomsFieldConfigPlugin_15", "imc-bdm-formplugin");
            String tipMsg16 = ResManager.loadKDString("清单标识",
                    "CustomsFieldConfigPlugin_16", "imc-bdm-formplugin");
            String tipMsg17 = ResManager.loadKDString("合计金额",
                    "CustomsFieldConfigPlugin_17", "imc-bdm-formplugin");
            String tipMsg18 = ResManager.loadKDString("合计税额",
                    "CustomsFieldConfigPlugin_18", "imc-bdm-formplugin");
            String tipMsg19 = ResManager.loadKDString("价税合计",
                    "CustomsFieldConfigPlugin_19", "imc-bdm-formplugin");
            String tipMsg20 = ResManager.loadKDString("单据编号",
                    "CustomsFieldConfigPlugin_20", "imc-bdm-formplugin");

            String tipMsg21 = ResManager.loadKDString("ofd文件下载地址",
                    "CustomsFieldConfigPlugin_21", "imc-bdm-formplugin");

            String tipMsg22 = ResManager.loadKDString("pdf文件下载地址",
                    "CustomsFieldConfigPlugin_22", "imc-bdm-formplugin");

            String tipMsg23 = ResManager.loadKDString("xml文件下载地址",
                    "CustomsFieldConfigPlugin_23", "imc-bdm-formplugin");
            // Each node's id is the key that ends up in the returned data, and its text is the
            // localised label shown to the user.
            transferNodeListData.add(new TransferNode("invoicetype", tipMsg1, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("invoicecode",  tipMsg2, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("invoiceno",  tipMsg3, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("issuetime", tipMsg4, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("buyername", tipMsg5, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("buyertaxno", tipMsg6, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("buyeraddr", tipMsg7, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("buyerbank", tipMsg8, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("buyerphone", tipMsg9, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("buyeremail", tipMsg10, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("salername", tipMsg11, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("salertaxno", tipMsg12, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("saleraddr", tipMsg13, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("salerbank", tipMsg14, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("issuetype", tipMsg15, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("inventorymark", tipMsg16, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("invoiceamount", tipMsg17, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("totaltax", tipMsg18, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("totalamount", tipMsg19, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("billno", tipMsg20, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("fileurl", tipMsg21, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("pdffileurl", tipMsg22, Boolean.FALSE));
            transferNodeListData.add(new TransferNode("xmlfileurl", tipMsg23, Boolean.FALSE));
	
	        TransferContainer transfer = this.getControl("transfercontainerap");
            // 获取已配置的字段
            // 字段 billno,entryid,ieport,ddate,ieportname
            String selectFields = StringUtils.trimToEmpty(
                    ((String) this.getView().getFormShowParameter().getCustomParam("selectFields")));
	        // "billno,ddate" preselects those two nodes. An empty parameter splits to a single "",
	        // which matches no node. The list is then serialised into the page cache for
	        // getInitSelected.
	        transfer.setTransferListData(transferNodeListData, Arrays.asList(selectFields.split(",")));
	        // 将当前数据存到全局变量，设置已选项时使用
	        this.getPageCache().put("defaultSelected", SerializationUtils.toJsonString(transferNodeListData));
        } else {
	        // 获取报关单实体所有字段
	        MainEntityType entityType =
			        EntityMetadataCache.getDataEntityType("sim_declaration_bill");
	        // Names are matched exactly and case-sensitively. The nodes follow the entity's
	        // property order, not the set's order, and set names the entity lacks produce no node.
	        List<IDataEntityProperty> properties = entityType.getProperties().stream()
			        .filter(property -> BILL_INCLUDE_FIELD.contains(property.getName()))
			        .collect(Collectors.toList());
	        
	        List<TransferNode> transferNodeListData = new ArrayList<>(100);
	        
	        for (IDataEntityProperty property : properties) {
		        // The label is the property's display name in the current locale.
		        transferNodeListData.add(
				        new TransferNode(property.getName(), property.getDisplayName().getLocaleValue(), Boolean.FALSE));
	        }
	        
	        TransferContainer transfer = this.getControl("transfercontainerap");
	        // 获取已配置的字段
	        // 字段 billno,entryid,ieport,ddate,ieportname
	        String selectFields = StringUtils.trimToEmpty(
			        ((String) this.getView().getFormShowParameter().getCustomParam("selectFields")));
	        // Same preselection and caching as in the invoice branch, so getInitSelected works the
	        // same in both modes.
	        transfer.setTransferListData(transferNodeListData, Arrays.asList(selectFields.split(",")));
	        // 将当前数据存到全局变量，设置已选项时使用
	        this.getPageCache().put("defaultSelected", SerializationUtils.toJsonString(transferNodeListData));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String settingkey = "btnok";
        if (settingkey.equals(control.getKey())) {
            TransferContainer transfer = this.getControl("transfercontainerap");
            // 获取已选字段
            List<Object> selectedData = transfer.getSelectedData();
            // Confirming with nothing on the selected side falls back to the fields that were
            // preselected when the dialog opened.
            if (CollectionUtils.isEmpty(selectedData)) {
                // 如果为空，则返回默认已选项
	            selectedData = getInitSelected(selectedData);
            }
            // With no selection and no preselected fields, the dialog closes without returning
            // data.
            if (CollectionUtils.isEmpty(selectedData)) {
                this.getView().close();
                return;
            }

            // 如果该引入功能，则多个字段之间使用“,”分割
            StringBuilder builder = new StringBuilder();

            // 已选字段保存id
            List<String> selectKeys = new ArrayList<>(selectedData.size());
            // 已选字段保存name，全局备注字段配置界面使用
            List<String> selectNames = new ArrayList<>(selectedData.size());
            Map<String, Object> selectData;
            // Each selected element is a map with "id" and "text". Ids billno and ddate produce
            // the string "billno,ddate" and the key list [billno, ddate], with names in the same
            // order.
            for (Object selectedDatum : selectedData) {
                selectData = (Map<String, Object>) selectedDatum;

                selectKeys.add((String) selectData.get("id"));

                // The comma goes only between ids, so there is no leading or trailing separator.
                if (builder.length() != 0) {
                    builder.append(',').append(selectData.get("id"));
                } else {
                    builder.append(selectData.get("id"));
                }
                selectNames.add((String) selectData.get("text"));
            }

            // 关闭数据返回前端页面来源标记
            Object formKey = this.getView().getFormShowParameter().getCustomParam("formkey");

            // Callers that pass formkey get only the comma-joined id string, and the remark detail
            // step is skipped.
            if (StringUtils.isNotBlank(formKey)) {

                this.getView().returnDataToParent(builder.toString());
                this.getView().close();
                return;
            }

            // 如果是配置，则打开弹窗表格，配置字段进一步的备注信息
            Map<String, Object> customParam = new HashMap<>();
            // 当前已选字段
            customParam.put("selectKeys", selectKeys);

            customParam.put("selectNames", selectNames);

            // This is the configId sent by the config page: the record's primary key as a string,
            // or "" for an unsaved record.
            String remarkId = (String) this.getView().getFormShowParameter().getCustomParam("configId");
            String setSelectedMap = (String) this.getView().getFormShowParameter().getCustomParam("setSelectedMap");

            customParam.put("remarkId", remarkId);
            // These display values travel inside the remark dialog's custom parameters. That
            // dialog returns its whole parameter map, so they reach the config page's
            // closedCallBack unchanged, for example names "NameA_NameB".
            customParam.put("displaySelectKeys", String.join(",", selectKeys));
            customParam.put("displaySelectNames", String.join("_", selectNames));
            // This is the JSON string from the config page's cache, or null when none was cached.
            // The remark dialog uses it in preference to stored records.
            customParam.put("setSelectedMap", setSelectedMap);

            String tipMsg = ResManager.loadKDString("报关单已选备注字段详情",
                    "CustomsFieldConfigPlugin_24", "imc-bdm-formplugin");
            // The action id here is the one closedCallBack checks.
            ViewUtil.openDialog(this, tipMsg, customParam, "bdm_customs_remark_model",
                    "bdm_customs_remark_model");
        }
    }

	/**
	 *
	 * @param selectedData 用户选择的字段
	 * @return 用户选择的字段
	 */
    public List<Object> getInitSelected(List<Object> selectedData) {
	    // Rebuilds the selected-data shape ({id, text} maps) from the node list cached in
	    // afterCreateNewData and the keys in "selectFields". The passed-in list is replaced by a
	    // new one.
	    String selectedStr = this.getPageCache().get("defaultSelected");
	
	    String selectFields = StringUtils.trimToEmpty(
			    ((String) this.getView().getFormShowParameter().getCustomParam("selectFields")));
	    List<String> selected = Arrays.asList(selectFields.split(","));
	    if (CollectionUtils.isEmpty(selected)) {
		    return Collections.EMPTY_LIST;
	    }
	
	    // These are the nodes cached when the dialog opened, so the labels match what the user
	    // saw.
	    List<TransferNode> selectedList = JSON.parseArray(selectedStr, TransferNode.class);
	    selectedData = new ArrayList<>(selected.size());
	    Map<String, String> map;
	    String selectKey;
	    // The outer loop runs over the requested keys, so the result follows the "selectFields"
	    // order. With "ddate,billno", ddate comes first. Keys with no cached node, such as "", add
	    // nothing, and a key listed twice is added twice.
	    for (int j = 0; j < selected.size(); j++) {
		    selectKey = selected.get(j);
		    for (int i = 0; i < selectedList.size(); i++) {
			    map = new LinkedHashMap<>();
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

    /**
     * The remark dialog's return map is forwarded to the opener unchanged, and this dialog then
     * closes. A null return is forwarded as null, which the config page's callback ignores.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // 获取已选字段备注信息
        if (StringUtils.equals(actionId, "bdm_customs_remark_model")) {
	        log.info("关闭报关单已选备注字段详情...");
            Map returnData = (Map) event.getReturnData();

            this.getView().returnDataToParent(returnData);

            this.getView().close();

        }
    }

}
