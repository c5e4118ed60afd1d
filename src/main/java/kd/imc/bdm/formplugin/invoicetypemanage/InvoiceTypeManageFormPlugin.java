/*
 * Drives a form whose filter grid edits a condition over the sim_original_bill entity. Before
 * binding, the grid is pointed at that entity. After binding, its columns are pruned to a
 * whitelist, which can be extended from configuration. The buyertaxno column is relabelled, and
 * the jqbh column is turned into a text column that copies buyertaxno's comparison settings. On
 * save, the grid's condition is serialized into filter_tag, and afterBindData deserializes it back
 * into the grid, so the condition round-trips through that field.
 */
package kd.imc.bdm.formplugin.invoicetypemanage;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 新增页面
 */
public class InvoiceTypeManageFormPlugin extends AbstractFormPlugin {

    /**
     * Field names kept in the filter grid. It is held per plugin instance, and extras from
     * configuration are added to it in afterBindData.
     */
    private Set<String> filterList =
        new HashSet<String>(Arrays.asList("buyername", "buyertaxno", "invoiceamount", "jqbh", "billsource", "orgid.number"));

    private static final String filterAp = "filtergridap";

    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl(filterAp);
        // Sets the grid's entity before binding; the columns read back in afterBindData are the
        // fields of this entity.
        filterGrid.setEntityNumber("sim_original_bill");
    }

    @Override
    public void afterBindData(EventObject e) {
        // 过滤框
        FilterGrid filterGrid = this.getView().getControl(filterAp);
        // 获取额外的过滤字段
        try {
            // The configured value is split on commas without trimming. "a,b" adds a and b, while
            // "a, b" adds " b", which matches no field name.
            String extFilterField = ImcConfigUtil.getValue(CacheKeyEnum.BDM_INVOICE_TYPE_MANAGE_FIELD);
            if (StringUtils.isNotBlank(extFilterField)) {
                filterList.addAll(Arrays.asList(extFilterField.split(",")));
            }
        } catch (Exception ex) {
            // 不做异常处理
        }
        // 重新设置field
        List<Map<String, Object>> fieldColumns = filterGrid.getFilterColumns();
        Map<String, Object> buyerTaxNoField = null;
        Iterator<Map<String, Object>> iterator = fieldColumns.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> fieldColumn = iterator.next();
            String fieldName = (String)fieldColumn.get("fieldName");
            // 字段过滤
            if (!filterList.contains(fieldName)) {
                // Removing through the iterator deletes non-whitelisted columns in place during
                // the walk.
                iterator.remove();
                continue;
            }

            // 修改字段名称
            if ("buyertaxno".equals(fieldName)) {
                String tipMsg = ResManager.loadKDString("购方税号", "InvoiceTypeManageFormPlugin_0",
                    "imc-bdm-formplugin");
                fieldColumn.put("fieldCaption", tipMsg);
                // The column is kept so its comparison settings can be copied onto jqbh below.
                buyerTaxNoField = fieldColumn;
            }

        }
        // The jqbh change happens only if the grid had a buyertaxno column and it survived the
        // whitelist.
        if (buyerTaxNoField != null) {
            Map<String, Object> finalBuyerTaxNoField = buyerTaxNoField;
            // Only the first jqbh column is changed. It becomes a text column with buyertaxno's
            // compare group, compare types, entityId and fieldType, and its items entry is
            // dropped.
            fieldColumns.stream().filter(jqColumn -> "jqbh".equals(jqColumn.get("fieldName"))).findFirst()
                .ifPresent(jqColumn -> {
                    jqColumn.put("type", "text");
                    jqColumn.put("compareGroupID", finalBuyerTaxNoField.get("compareGroupID"));
                    jqColumn.put("compareTypes", finalBuyerTaxNoField.get("compareTypes"));
                    jqColumn.put("entityId", finalBuyerTaxNoField.get("entityId"));
                    jqColumn.put("fieldType", finalBuyerTaxNoField.get("fieldType"));
                    jqColumn.remove("items");

                });

        }
        // Writes the pruned and edited column list back to the grid.
        filterGrid.setFilterColumns(fieldColumns);
        // 回显过滤条件
        String filterStr = (String)this.getModel().getValue("filter_tag");
        // A blank filter_tag, as on a new record, leaves the grid without a preset condition.
        if (StringUtils.isNotBlank(filterStr)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        // 保存时写入过滤条件
        if (StringUtils.equalsIgnoreCase("save", formOperate.getOperateKey())) {
            // 过滤框
            FilterGrid filterGrid = this.getView().getControl(filterAp);
            // Produces the JSON string that afterBindData later turns back into a FilterCondition.
            String filterStr = SchemeHelper.getFilterStr(filterGrid);
            this.getModel().setValue("filter_tag", filterStr);
        }
    }
}
