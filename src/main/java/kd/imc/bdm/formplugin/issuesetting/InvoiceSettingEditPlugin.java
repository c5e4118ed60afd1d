/*
 * Edits one "sim_invoice_setting" record for a tax number. Its starting values come from the
 * form's custom parameters and from a stored filter scheme. In edit mode, afterCreateNewData puts
 * the record's filter_tag into SchemeHelper's local store. beforeBindData then binds the grid's
 * fields, and afterBindData restores the stored condition into the grid, so fields are bound
 * before the value is set. OK trims four text fields and saves; a clash with an existing default
 * for the same tax number is held in the page cache until the user confirms, and either save path
 * refreshes the parent and closes.
 */
package kd.imc.bdm.formplugin.issuesetting;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSettingEditPlugin extends AbstractFormPlugin {
    public static final String FILTER_GRIDAP = "filtergridap";
    public static final String CACHE_KEY_SAVE_DEFAULT = "cache_key_save_default";
    private static final String SHOP_NO = "shop_no";
    private static final String SHOP_REFERRED = "shop_referred";
    private static final String INVOICE_ADDR = "invoiceaddr";
    private static final String OPEN_USERBANK = "openuserbank";
    /**
     * Text fields whose values are trimmed and written back before saving, so the GBK length
     * checks and the save see trimmed text.
     */
    private static final String[] DATAS = new String[] { SHOP_NO, SHOP_REFERRED, INVOICE_ADDR, OPEN_USERBANK };

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object pkValue = getView().getFormShowParameter().getCustomParam("id");

        // Custom parameters go into the model first; the shop fields and ischeck are then set
        // again with fallbacks of "" and false when a parameter is absent.
        ModelUtil.setModelValueFromMap(map, this);

        getModel().setValue("shop_no", map.getOrDefault("shop_no", ""));
        getModel().setValue("shop_referred", map.getOrDefault("shop_referred", ""));
        getModel().setValue("ischeck", map.getOrDefault("ischeck", Boolean.FALSE));
        getView().setVisible(Boolean.FALSE, new String[] { "priority" });

        setFilterGrid(pkValue);
    }

    /**
     * Only acts in edit mode: a non-blank filter_tag of the loaded record becomes SchemeHelper's
     * local scheme, which bindFilterGridData reads back after binding; a missing record or blank
     * tag leaves the store as it was.
     */
    private void setFilterGrid(Object pkValue) {
        if (pkValue != null) {
            // 打开编辑单据，设置本地缓存
            DynamicObject invoiceSetting =
                BusinessDataServiceHelper.loadSingle(pkValue, "sim_invoice_setting");
            if (Objects.nonNull(invoiceSetting)) {
                String filterTag = invoiceSetting.getString("filter_tag");
                if (StringUtils.isNotBlank(filterTag)) {
                    SchemeHelper.setLocal(filterTag);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[] { "btnok" });
    }

    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        if ("btnok".equals(source.getKey())) {
            for (String data : DATAS) {
                // For example " 001 " is stored back as "001".
                getModel().setValue(data, getModel().getValue(data).toString().trim());
            }

            saveInvoiceSetting();
        }
    }

    private void saveInvoiceSetting() {

        DynamicObject obj;
        Object pkValue = getView().getFormShowParameter().getCustomParam("id");

        boolean hasDefault = false;

        // Looks for other settings under the same tax number taken from the form parameters.
        QFilter qFilter = new QFilter("taxno", "=", getView().getFormShowParameter().getCustomParam("taxno"));
        // 编辑模式
        if (pkValue != null) {
            // In edit mode the record itself is excluded, so its own stored default flag is never
            // counted as an existing default.
            qFilter.and("id", "!=", Long.valueOf(pkValue.toString()));
            obj = BusinessDataServiceHelper.loadSingle(pkValue, "sim_invoice_setting");

        } else {
            // 新增模式
            obj = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
            // A new record starts with ischeck "0" and the parameter's tax number; ischeck is
            // replaced below from the form value.
            obj.set("ischeck", "0");
            obj.set("taxno", getView().getFormShowParameter().getCustomParam("taxno"));
        }
        // Stays empty when the record is not marked default, so hasDefault is only true for a
        // default record that has a rival.
        DynamicObjectCollection ids = new DynamicObjectCollection();
        // 设为默认时，查询同税号下已有的默认设置
        if (Boolean.parseBoolean(getModel().getValue("ischeck").toString())) {
            // Example: saving a default for tax number T while another T record has ischeck "1"
            // returns that record's id, so hasDefault becomes true.
            qFilter.and("ischeck", "=", "1");
            ids = QueryServiceHelper.query("sim_invoice_setting", "id", qFilter.toArray());
        }
        if (!ids.isEmpty()) {
            hasDefault = true;
        }

        String invoiceAddr = (String)getModel().getValue("invoiceaddr");
        String openUseBank = (String)getModel().getValue("openuserbank");

        FilterGrid filterGrid = getView().getControl(FILTER_GRIDAP);
        filterGrid.addClickListener(this);
        // The grid's current condition is serialized into filter_tag, which setFilterGrid loads
        // back the next time this record is edited.
        String filterStr = SchemeHelper.getFilterStr(filterGrid);

        String tipMsg1 = ResManager.loadKDString("地址电话", "InvoiceSettingFormPlugin_1",
            "imc-bdm-formplugin", new Object[0]);
        String tipMsg2 = ResManager.loadKDString("银行账号", "InvoiceSettingFormPlugin_2",
            "imc-bdm-formplugin", new Object[0]);
        // 校验
        GBKUtils.CheckGBKLength(invoiceAddr, tipMsg1, 100);
        GBKUtils.CheckGBKLength(openUseBank, tipMsg2, 100);

        obj.set("invoiceaddr", invoiceAddr);
        obj.set("openuserbank", openUseBank);
        obj.set("shop_no", getModel().getValue("shop_no"));
        obj.set("shop_referred", getModel().getValue("shop_referred"));
        obj.set("filter_tag", filterStr);
        // The model's boolean is stored as the string "1" or "0".
        obj.set("ischeck", Boolean.parseBoolean(getModel().getValue("ischeck").toString()) ? "1" : "0");

        // 数据存在且设置了默认
        if (hasDefault) {
            obj.set("ischeck", "1");
            getPageCache().put(CACHE_KEY_SAVE_DEFAULT, DynamicObjectUtil.dynamicObject2Json(obj).toJSONString());
            getPageCache().put("taxno", obj.getString("taxno"));
            ViewUtil.openNormalConfirm(this, ResManager.loadKDString("已存在默认设置，是否替换?",
                "InvoiceSettingEditPlugin_4", "imc-bdm-formplugin", new Object[0]), "sim_save_default");
            return;
        }
        // No rival default: save at once, tell the parent to refresh and close.
        ImcSaveServiceHelper.save(obj);
        getView().returnDataToParent("refresh");
        getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes answer to the "sim_save_default" dialog acts; any other answer leaves the
        // form open and nothing saved.
        String callBackId = event.getCallBackId();
        if (callBackId.equals("sim_save_default") && event.getResult() == MessageBoxResult.Yes) {

            String objString = getPageCache().get(CACHE_KEY_SAVE_DEFAULT);
            JSONObject jsonObject = JSONObject.parseObject(objString);
            // The cached JSON is copied into a fresh "sim_invoice_setting" object.
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
            DynamicObjectUtil.json2DynamicObjectContainItems(jsonObject, object);

            QFilter taxNoFilter = new QFilter("taxno", "=", getPageCache().get("taxno"));
            // Every setting under the cached tax number has its default flag cleared and is
            // updated before the new record is saved with ischeck "1", so after this order it is
            // the tax number's only default.
            DynamicObject[] settings =
                BusinessDataServiceHelper.load("sim_invoice_setting", "ischeck", taxNoFilter.toArray());
            for (DynamicObject obj : settings) {
                obj.set("ischeck", "0");
            }
            SaveServiceHelper.update(settings);

            ImcSaveServiceHelper.save(object);
            // 清除缓存
            getPageCache().remove(CACHE_KEY_SAVE_DEFAULT);
            getView().returnDataToParent("refresh");
            getView().close();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Skipped when the control is absent; otherwise the grid is given SchemeHelper's field
        // keys against the "sim_original_bill" entity.
        FilterGrid filterGrid = getView().getControl(FILTER_GRIDAP);
        if (Objects.nonNull(filterGrid)) {
            List<String> fieldKeys = SchemeHelper.getFieldKeys();
            /*
             * 先将字段筛选控件filtergridap绑定相关字段
             **/
            SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_original_bill");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        /*
        传入本地缓存的过滤方案到filtergridap控件中
         */
        bindFilterGridData();
    }

    /**
     * A blank local scheme, as for a new record, leaves the grid without a condition; otherwise
     * the JSON is turned back into a FilterCondition.
     */
    private void bindFilterGridData() {
        FilterGrid filterGrid = getView().getControl(FILTER_GRIDAP);
        FilterCondition filterCondition = null;
        String s = SchemeHelper.getLocal();
        if (StringUtils.isNotBlank(s)) {
            filterCondition = SerializationUtils.fromJsonString(s, FilterCondition.class);
        }
        // 设置值时，要放在设置过滤列的后面
        if (filterCondition != null) {
            filterGrid.SetValue(filterCondition);
        }
    }
}
