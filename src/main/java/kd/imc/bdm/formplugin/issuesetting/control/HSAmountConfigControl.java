/*
 * Edits the current organization's tax-inclusive amount split configurations in an entry grid, one
 * bdm_split_hs_config record per row. initHSAmountSplit loads records into rows, while addRow and
 * deleteRow change only the model. handleItemClickSplitAmountSave validates the rows, writes each
 * one back and deletes the organization's records that no longer have a row. The hsrowid column
 * links a row to its record, and the row being edited for organization selection is passed through
 * the page cache key amount_config_select_row.
 */
package kd.imc.bdm.formplugin.issuesetting.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 含税金额拆分配置：分录 amountconfig 的每行是当前组织的一条拆分配置(bdm_split_hs_config)，分配给所选组织
 */
public class HSAmountConfigControl {

    private static final String ENTRY = "amountconfig";

    private static final String CONFIG = "bdm_split_hs_config";

    /**
     * Copied by name in both directions between entry row and record, so each key must exist on
     * both.
     */
    private static final String[] RULE_FIELDS = {"taxcalculatetype", "splitrule", "numberdigit", "numberdigitrule",
        "splitpricefixednum"};

    /**
     * 当前组织的拆分配置载入分录
     */
    public static void initHSAmountSplit(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        // Clearing first keeps a repeated load from duplicating rows.
        model.deleteEntryData(ENTRY);
        DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG, "id,orgs," + String.join(",", RULE_FIELDS),
            new QFilter("org", "=", RequestContext.get().getOrgId()).toArray());
        for (DynamicObject config : configs) {
            int row = model.createNewEntryRow(ENTRY);
            // hsrowid stores the record key, and save treats 0 as a new record.
            model.setValue("hsrowid", config.getPkValue(), row);
            model.setValue("orgs", getOrgIds(config.getDynamicObjectCollection("orgs")).toArray(), row);
            for (String field : RULE_FIELDS) {
                model.setValue(field, config.get(field), row);
            }
        }
    }

    public static void addRow(AbstractFormPlugin plugin) {
        plugin.getModel().createNewEntryRow(ENTRY);
    }

    /**
     * 删除所选行，保存时删除其配置
     */
    public static void deleteRow(AbstractFormPlugin plugin) {
        EntryGrid entryGrid = plugin.getView().getControl(ENTRY);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据！",
                "HSAmountConfigControl_0", "imc-bdm-formplugin"));
            return;
        }
        // Only the model changes. The removed records are deleted at the next save because their
        // ids are not collected there.
        plugin.getModel().deleteEntryRows(ENTRY, rows);
    }

    /**
     * 校验每行都有分配组织且组织不重复，保存各行配置并回写 hsrowid，删除已不在分录中的配置
     */
    public static void handleItemClickSplitAmountSave(AbstractFormPlugin plugin, IFormView view) {
        IDataModel model = plugin.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        // Maps each organization key to the first 1-based row using it. E.g. one organization in
        // rows 1 and 3 reports rows 1 and 3.
        Map<Object, Integer> orgRows = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObjectCollection orgs = rows.get(i).getDynamicObjectCollection("orgs");
            // Validation stops at the first problem, and nothing is saved.
            if (orgs.isEmpty()) {
                view.showTipNotification(String.format(ResManager.loadKDString("第%s行请选择分配组织",
                    "HSAmountConfigControl_1", "imc-bdm-formplugin"), i + 1));
                return;
            }
            for (DynamicObject org : orgs) {
                DynamicObject sysOrg = org.getDynamicObject("fbasedataid");
                if (orgRows.containsKey(sysOrg.getPkValue())) {
                    view.showTipNotification(String.format(ResManager.loadKDString("组织%1$s在第%2$s行和第%3$s行重复",
                        "HSAmountConfigControl_2", "imc-bdm-formplugin"), sysOrg.getString("name"),
                        orgRows.get(sysOrg.getPkValue()), i + 1));
                    return;
                }
                orgRows.put(sysOrg.getPkValue(), i + 1);
            }
        }
        long orgId = RequestContext.get().getOrgId();
        List<Object> savedIds = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // A zero hsrowid, or a key whose record no longer loads, yields a new record.
            DynamicObject config = row.getLong("hsrowid") == 0L ? null
                : BusinessDataServiceHelper.loadSingle(row.get("hsrowid"), CONFIG);
            if (config == null) {
                config = BusinessDataServiceHelper.newDynamicObject(CONFIG);
            }
            // Ownership is always set to the current organization, which the final delete also
            // filters on.
            config.set("org", orgId);
            config.set("orgs", getOrgIds(row.getDynamicObjectCollection("orgs")).toArray());
            for (String field : RULE_FIELDS) {
                config.set(field, row.get(field));
            }
            // Saving row by row gives each new record its key before that key is collected and
            // written back to hsrowid, so a second save updates the record rather than duplicating
            // it.
            SaveServiceHelper.save(new DynamicObject[]{config});
            savedIds.add(config.getPkValue());
            model.setValue("hsrowid", config.getPkValue(), i);
        }
        // Removes each record of this organization not saved in this pass, which covers rows
        // deleted from the grid.
        DeleteServiceHelper.delete(CONFIG, new QFilter("org", "=", orgId).and("id", "not in", savedIds).toArray());
        view.showSuccessNotification(ResManager.loadKDString("保存成功", "HSAmountConfigControl_3", "imc-bdm-formplugin"));
    }

    /**
     * 打开组织多选列表，选中该行已分配的组织
     */
    public static void selectAllocationOrg(AbstractFormPlugin plugin, int row) {
        // The current row's organization keys are passed to the list page as its preselection.
        List<Object> orgIds = getOrgIds(plugin.getModel().getEntryEntity(ENTRY).get(row).getDynamicObjectCollection("orgs"));
        ViewUtil.openListPage(plugin, null, "bos_org", "callbackallocationorg", true, true, orgIds.toArray(), null,
            ResManager.loadKDString("选择分配组织", "HSAmountConfigControl_4", "imc-bdm-formplugin"));
    }

    /**
     * 选中的组织写入打开时所在的行
     */
    public static void chooseOrgCloseCallBack(ClosedCallBackEvent event, AbstractFormPlugin plugin) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        // Null return data leaves the row unchanged.
        if (selectedRows == null) {
            return;
        }
        List<Object> orgIds = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            orgIds.add(selectedRow.getPrimaryKeyValue());
        }
        // The row index must be in the page cache before the list opens. A missing value makes
        // parseInt throw.
        int row = Integer.parseInt(plugin.getView().getPageCache().get("amount_config_select_row"));
        // Replaces the row's organizations with the selection rather than adding to them.
        plugin.getModel().setValue("orgs", orgIds.toArray(), row);
    }

    /**
     * Each multi-select entry holds the organization under fbasedataid, and its key is what gets
     * stored.
     */
    private static List<Object> getOrgIds(DynamicObjectCollection orgs) {
        List<Object> orgIds = new ArrayList<>();
        for (DynamicObject org : orgs) {
            orgIds.add(org.getDynamicObject("fbasedataid").getPkValue());
        }
        return orgIds;
    }
}
