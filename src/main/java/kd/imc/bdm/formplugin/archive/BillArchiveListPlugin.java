/*
 * Extends a bill list so it can archive or revoke the selected bills through BillArchiveHelper,
 * using the archive config that matches this list's form. After an "archive" or "revoke" operation
 * the selected keys are turned into longs and passed along with the config's source and target
 * entities, and the list is refreshed when rows changed. While the filter panel initialises, the
 * months recorded for this list in bdm_bill_archive_month become a "data month" common filter on
 * the config's month field. getConfig decides whether the list's form id is matched as the source
 * or the target of the config.
 */
package kd.imc.bdm.formplugin.archive;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.BillArchiveHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;

public class BillArchiveListPlugin extends AbstractListPlugin {

    private static final String OPERATE_ARCHIVE = "archive";
    private static final String OPERATE_REVOKE = "revoke";
    private static final String OPERATE_QUERY = "query";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Selected rows are read for every operation, but only archive and revoke use them.
        ListSelectedRowCollection collection = this.getSelectedRows();
        Object[] pks = collection.getPrimaryKeyValues();

        String operKey = e.getOperateKey();
        if (OPERATE_ARCHIVE.equals(operKey) || OPERATE_REVOKE.equals(operKey)) {

            // For archive the list must be the source entity of an enabled config; for revoke it
            // must be the target entity.
            DynamicObject config = this.getConfig(operKey);
            if (config == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("配置错误，请先检查配置", "BillArchiveListPlugin_0", "imc-bdm-formplugin"), 5000);
                return;
            }
            List<Long> list = new ArrayList<>(pks.length);
            for (Object pk : pks) {
                // Each key goes through BigDecimalUtil before longValue, so keys of different
                // numeric types all end up as Long.
                list.add(BigDecimalUtil.transDecimal(pk).longValue());
            }
            int count = 0;
            if (OPERATE_ARCHIVE.equals(operKey)) {
                count = BillArchiveHelper.archive(config.getString("sentity"), config.getString("tentity"), list);
            } else {
                count = BillArchiveHelper.revoke(config.getString("sentity"), config.getString("tentity"), list);
            }
            // The list is refreshed only when the helper reports at least one affected row.
            if (count > 0) {
                BillList billlist = (BillList) this.getControl("billlistap");
                billlist.refresh();
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs event) {
        // Uses the revoke lookup, so the month filter appears only on a list that is the target
        // entity of an enabled config.
        DynamicObject obj = this.getConfig(OPERATE_REVOKE);

        // 添加过滤项
        List<ComboItem> comboItems = new ArrayList<>(16);
        if (obj != null) {
            String monthField = obj.getString("month_field");
            if (!StringUtils.isEmpty(monthField)) {
                // 查找已有的数据月份过滤项
                List<FilterColumn> listCommonFilterColumns = event.getCommonFilterColumns();
                CommonFilterColumn dataMonthFilter = null;
                // If several columns match the month field, the last match is the one updated.
                for (FilterColumn column : listCommonFilterColumns) {
                    if (monthField.equals(column.getFieldName())) {
                        dataMonthFilter = (CommonFilterColumn) column;
                    }
                }
                QFilter filter1 = new QFilter("tentity", "=", ((ListView) this.getView()).getBillFormId());
                // Rows come back sorted by data_month ascending, at most 100 of them.
                DynamicObjectCollection collect = QueryServiceHelper.query("bdm_bill_archive_month", "data_month",
                    filter1.toArray(), "data_month", 100);
                String defVal = null;
                // Walking backwards lists the months newest first and makes the default the last
                // row; with months A < B < C the items are C, B, A and the default is C.
                for (int i = collect.size() - 1; i >= 0; i--) {
                    String month = collect.get(i).getString("data_month");
                    if (defVal == null) {
                        defVal = month;
                    }
                    ComboItem comboItem = new ComboItem();
                    comboItem.setValue(month);
                    comboItem.setCaption(new LocaleString(month));
                    comboItems.add(comboItem);
                }
                // With no recorded months the existing filter columns are left unchanged.
                if (!comboItems.isEmpty()) {
                    if (dataMonthFilter == null) {
                        dataMonthFilter = new CommonFilterColumn();
                        dataMonthFilter.setFieldName(monthField);
                        dataMonthFilter.setCaption(new LocaleString(
                            ResManager.loadKDString("数据月份", "BillArchiveListPlugin_1", "imc-bdm-formplugin")));
                        dataMonthFilter.setComboItems(comboItems);
                        dataMonthFilter.setDefaultValues(new Object[] {defVal});
                        // Index 0 makes the new month filter the first common filter.
                        listCommonFilterColumns.add(0, dataMonthFilter);
                    } else {
                        dataMonthFilter.setComboItems(comboItems);
                        dataMonthFilter.setDefaultValues(new Object[] {defVal});
                    }
                }
            }
        }
    }

    /**
     * 获取配置
     */
    private DynamicObject getConfig(String type) {
        // The "query" type skips the status check, so it also finds disabled configs; every other
        // type except "archive" matches on tentity.
        String numberField = "tentity";
        if (OPERATE_ARCHIVE.equals(type)) {
            numberField = "sentity";
        }
        QFilter filter = new QFilter(numberField, "=", ((ListView) this.getView()).getBillFormId());
        if (!OPERATE_QUERY.equals(type)) {
            filter = filter.and(new QFilter("status", "=", "1"));
        }
        return QueryServiceHelper.queryOne("bdm_bill_archive_config", "sentity,tentity,date_field,month_field",
            filter.toArray());
    }

}
