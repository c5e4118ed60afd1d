/*
 * Builds a read-only grid of extension fields for scanned invoices and sends the rows the user
 * picks back to the form that opened it. When new data is created, the caller's custom parameter
 * "fieldKeyList" holds keys it already uses. The field metadata of entity sim_scan_invoice is
 * read, and some fields are dropped: the primary key, the two timestamps, keys in the configured
 * exclusion list, reference-id fields and keys already in that list. One locked row is added for
 * each remaining field. Clicking btnok copies seven values from each selected row into a map,
 * returns the list to the parent and closes the dialog.
 */
package kd.imc.bdm.formplugin.staticqrcode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.MetadataUtil;

/**
 * description: 静态二维码扩展字段选择界面插件
 * <li> 目前插件用于识别的发票，进行静态二维码识别的之后，需要展示的扩展字段进行相应的设置，这里添加扩展字段 </li>
 */
public class BdmStaticQrCodeSelectFieldPlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(BdmStaticQrCodeSelectFieldPlugin.class);

    @Override
    public void registerListener(EventObject e){

        // Only the OK button gets a click listener; click() matches its key.
        addClickListeners("btnok");

    }

    @Override
    public void afterCreateNewData(EventObject e){

        // The grid is filled once, when the dialog's new data is created, so it is complete before
        // it is first shown.
        initScanQrCodeFieldMethod();

    }

    /**
     * 初始化,[涉税信息电票]扫码识别字段
     */
    private void initScanQrCodeFieldMethod(){

        // If there are no custom params or no fieldKeyList, nothing is added and the grid stays
        // empty; the cast expects the caller to pass a list of strings.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        if (customParams != null){

            List<String> fieldKeyList = (List<String>) customParams.get("fieldKeyList");

            if (fieldKeyList != null){

                initStaticQrCodeFieldEntryMethod(fieldKeyList);

            }

        }

    }

    /**
     * 初始化静态二维码字段
     * @param fieldKeyList 字段键集合
     */
    private void initStaticQrCodeFieldEntryMethod(List<String> fieldKeyList){

        // Holds the field keys that must never be offered.
        Set<String> fieldSet = new HashSet<>(8);

        //调用获取配置接口的字段,使用分号拆分
        String fieldValues = ImcConfigUtil.getValue("sim_scan_invoice", "sim_scan_invoice_fields");
        // A null, empty or whitespace-only configured value falls back to the built-in list below.
        if (StringUtils.isBlank(fieldValues)){

            //如果配置没有维护,默认剔除字段
            fieldValues = "buyername;buyertaxno;invoicetype;remark;address;invoicephone;bank;bankaccount;buyerphone;buyeremail;org;applydate;status;buyerproperty;wxid;invoiceid;";

        }
        // String.split drops trailing empty strings, so the final semicolon adds no blank key;
        // "a;b;" gives ["a", "b"].
        String[] array = fieldValues.split(";");
        for (int i = 0; i <  array.length; i++) {
            fieldSet.add(array[i]);
        }

        //通过访问元数据实体`sim_scan_invoice`对应的二维码字段集合
        Map<String, Map<String, Object>> metaDataMap = MetadataUtil.getFieldMap("sim_scan_invoice");

        LOG.info("字段属性打印:{}", metaDataMap.toString());

        if (metaDataMap==null || metaDataMap.isEmpty()){

            return;

        }

        // Every row write happens between beginInit and endInit, and the grid is refreshed once
        // with updateView after the loop.
        this.getModel().beginInit();

        // Rows appear in the iteration order of the returned metadata map.
        for (Map.Entry<String, Map<String, Object>> entryObject : metaDataMap.entrySet()) {

            String key = entryObject.getKey();

            Map<String, Object> subMap = entryObject.getValue();

            if ("id".equals(key) || "modifytime".equals(key) || "createtime".equals(key)
                    || fieldSet.contains(key)){

                //如果是主键、数据修改时间、数据创建时间或剔除字段,则跳过
                continue;

            }

            //是否是父类字段
            if (subMap.containsKey("isRefId")){

                Object isRefId = subMap.get("isRefId");

                // Only an isRefId whose text parses as "true" (case-insensitive) skips the field;
                // "false", other text or a missing entry keeps it.
                if (StringUtils.isNotBlank(isRefId)){

                    boolean flag = Boolean.parseBoolean(isRefId.toString());

                    //如果是父类字段,则跳过
                    if (flag) {

                        continue;

                    }

                }

            }

            Object fieldKey = subMap.get("fieldKey");

            // Keys the parent already has are not offered again, so the same field cannot be added
            // to its entry twice.
            if (fieldKeyList.contains(fieldKey)){

                continue;

            }

            // Each column below is disabled for this row right after it is set, so the user can
            // select rows but cannot edit them.
            int row = this.getView().getModel().createNewEntryRow("select_field_entryentity");

            this.getModel().setValue("fieldname", subMap.get("fieldName"), row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"fieldname"});

            this.getModel().setValue("fieldkey", subMap.get("fieldKey"), row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"fieldkey"});

            this.getModel().setValue("fieldrequired", subMap.get("required"), row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"fieldrequired"});

            Object fieldType = subMap.get("fieldType");

            this.getModel().setValue("fieldtype", fieldType, row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"fieldtype"});

            Object fieldValue = subMap.get("fieldValue");

            // helptext and bizcontrol are set but not disabled here.
            this.getModel().setValue("helptext", subMap.get("helpText"), row);

            this.getModel().setValue("bizcontrol", subMap.get("bizControl"), row);

            //多选或单选组件,将选项转换为JSON数组
            if ("checkbox".equals(fieldType) || "radio".equals(fieldType)) {

                if (StringUtils.isNotBlank(fieldValue)){

                    Map<String, Object> itemMap = (Map<String, Object>) fieldValue;

                    JSONArray jsonArray = new JSONArray();

                    for (Map.Entry<String, Object> itemEntryObject : itemMap.entrySet()) {

                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("label", itemEntryObject.getKey());

                        jsonObject.put("value", itemEntryObject.getValue());

                        jsonArray.add(jsonObject);

                    }

                    this.getModel().setValue("fieldvalue", jsonArray.toJSONString(),row);

                }

            }else {

                // Every other type stores the metadata value as it is.
                this.getModel().setValue("fieldvalue", fieldValue, row);

            }

            this.getView().setEnable(Boolean.FALSE, row, new String[]{"fieldvalue"});

        }

        this.getModel().endInit();

        this.getView().updateView("select_field_entryentity");

    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased before the comparison, so a differently cased control key still
        // matches.
        String key = c.getKey().toLowerCase();
        if ("btnok".equals(key)){

            //返回选择的行数据给父页面,处理数据的信息
            EntryGrid entryGrid = this.getView().getControl("select_field_entryentity");

            // Indices of the selected grid rows. With none selected, an empty list is still
            // returned and the dialog closes.
            int[] selectRows = entryGrid.getSelectRows();

            List<HashMap<String, Object>> returnList = new ArrayList<>(selectRows.length);

            for (int i = 0; i < selectRows.length; i++) {

                //存放入参相关参数数据
                HashMap<String, Object> paramsMap = Maps.newHashMap();

                //获取字段标识
                paramsMap.put("fieldKey",this.getModel().getValue("fieldkey", selectRows[i]));

                paramsMap.put("fieldValue",this.getModel().getValue("fieldvalue", selectRows[i]));

                paramsMap.put("fieldName",this.getModel().getValue("fieldname", selectRows[i]));
                paramsMap.put("required",this.getModel().getValue("fieldrequired", selectRows[i]));

                paramsMap.put("fieldType",this.getModel().getValue("fieldtype", selectRows[i]));

                paramsMap.put("bizControl",this.getModel().getValue("bizcontrol", selectRows[i]));

                paramsMap.put("helpText",this.getModel().getValue("helptext", selectRows[i]));

                returnList.add(paramsMap);
            }

            // The data is returned before close() so the parent's closedCallBack receives it with
            // its action id.
            this.getView().returnDataToParent(returnList);
            this.getView().close();
        }

    }

}
