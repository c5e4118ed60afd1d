/* Stand-in for the platform's list view: the rows of an entity that the list plug-ins' filters let through, the user's
 * selection, toolbar items heard by every list plug-in, and operations on the selected rows. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import java.util.EventObject;
import standin.FormViewImpl;
import standin.Session;
import standin.Store;
import standin.Trace;

public class ListView extends FormViewImpl implements ITreeListView {
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final Map<String, Object> commonFilters = new LinkedHashMap<>();
    private TreeNode treeRoot;
    private TreeView treeView;
    private final List<kd.bos.orm.query.QFilter> treeFilter = new ArrayList<>();

    public ListView(Session session, FormShowParameter parameter, FormViewImpl parent) {
        super(session, parameter, parent);
    }

    public String getBillFormId() {
        return getEntityId();
    }

    @Override
    protected List<String> pluginClasses() {
        return meta.getListPlugins();
    }

    @Override
    protected void loadData() {
        EventObject created = new EventObject(this);
        fire(plugin -> plugin.afterCreateNewData(created));
        fire(plugin -> {
            if (plugin instanceof AbstractTreeListPlugin) {
                getTreeView().addTreeNodeClickListener((AbstractTreeListPlugin) plugin);
                ((AbstractTreeListPlugin) plugin).initTreeToolbar(created);
                ((AbstractTreeListPlugin) plugin).initializeTree(created);
            }
            if (plugin instanceof kd.bos.list.plugin.StandardTreeListPlugin) {
                ((kd.bos.list.plugin.StandardTreeListPlugin) plugin).buildTree();
            }
        });
        FilterContainerInitArgs args = new FilterContainerInitArgs(this);
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(args);
            }
        });
        for (FilterColumn column : args.getCommonFilterColumns()) {
            if (column instanceof CommonFilterColumn) {
                CommonFilterColumn common = (CommonFilterColumn) column;
                Trace.say("filter " + common.getFieldName() + " " + common.getCaption() + " " + common.getComboItems()
                        + " default " + Arrays.toString(common.getDefaultValues()));
                if (common.getDefaultValues().length > 0) {
                    commonFilters.put(common.getFieldName(), common.getDefaultValues()[0]);
                }
            }
        }
    }

    /** The rows come after the list plug-ins have bound. */
    @Override
    protected void afterBind() {
        refresh();
    }

    /** The user picks a value of a common filter (the runner's "choose"). */
    public void choose(String fieldName, String value) {
        commonFilters.put(fieldName, value);
        refresh();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if ("billlistap".equals(key)) {
            BillList billList = new BillList();
            billList.setKey(key);
            billList.setView(this);
            return (T) billList;
        }
        return super.getControl(key);
    }

    @Override
    protected List<AbstractFormPlugin> itemClickTargets(String toolbar) {
        return plugins;
    }

    @Override
    public void refresh() {
        SetFilterEvent event = new SetFilterEvent(this);
        commonFilters.forEach((field, value) -> event.getCustomQFilters().add(new QFilter(field, "=", value)));
        if (getFormShowParameter() instanceof ListShowParameter) {
            event.getCustomQFilters().addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        });
        if (event.getMainOrgQFilter() != null) {
            event.getCustomQFilters().add(event.getMainOrgQFilter());
        }
        rows = Store.get().query(getEntityId(), event.getCustomQFilters().toArray(new QFilter[0]));
        List<Object> kept = new ArrayList<>();
        for (ListSelectedRow selected : selectedRows) {
            kept.add(String.valueOf(selected.getPrimaryKeyValue()));
        }
        selectedRows.clear();
        for (DynamicObject row : rows) {
            if (kept.contains(String.valueOf(row.getPkValue()))) {
                selectedRows.add(new ListSelectedRow(row.getPkValue()));
            }
        }
        Object[] preselected = getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getFormShowParameter()).getSelectedRows() : null;
        for (int i = 0; preselected != null && i < rows.size(); i++) {
            for (Object pk : preselected) {
                if (String.valueOf(pk).equals(String.valueOf(rows.get(i).getPkValue()))) {
                    selectedRows.add(new ListSelectedRow(rows.get(i).getPkValue()));
                }
            }
        }
        Trace.say("list " + getFormId() + ": " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder line = new StringBuilder("  row " + i + ": " + row.getPkValue());
            for (String field : meta.getListFields()) {
                line.append(' ').append(Store.describe(Store.values(row, field).get(0)));
            }
            Trace.say(line.toString());
        }
    }

    @Override
    protected void refreshData() {
        refresh();
    }

    /** The user clicks a row's hyperlink: list plug-ins may take it over, else the row's record opens. */
    public void hyperlink(int index, String field) {
        select(index);
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, field != null ? field
                : meta.getListFields().isEmpty() ? "id" : meta.getListFields().get(0), index);
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(getEntityId());
            parameter.setPkId(rows.get(index).getPkValue());
            showForm(parameter);
        }
    }

    /** In a look-up list, OK hands the selected rows to the page that opened it. */
    @Override
    public void click(String key) {
        if ("btnok".equals(key) && getFormShowParameter() instanceof ListShowParameter
                && ((ListShowParameter) getFormShowParameter()).isLookUp()) {
            ListSelectedRowCollection picked = new ListSelectedRowCollection();
            picked.addAll(selectedRows);
            returnDataToParent(picked);
            close();
            return;
        }
        super.click(key);
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
    }

    @Override
    public ITreeModel getTreeModel() {
        return new ITreeModel() {
            @Override
            public TreeNode getRoot() {
                return treeRoot;
            }

            @Override
            public void setRoot(TreeNode root) {
                treeRoot = root;
            }

            @Override
            public List<kd.bos.orm.query.QFilter> getTreeFilter() {
                return treeFilter;
            }
        };
    }

    /** The tree beside a tree list; a click on a node refreshes the list. */
    @Override
    public TreeView getTreeView() {
        if (treeView == null) {
            treeView = new TreeView();
            treeView.setKey("treeview");
            treeView.setView(this);
        }
        return treeView;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void select(int... indexes) {
        selectedRows.clear();
        for (int index : indexes) {
            DynamicObject row = rows.get(index);
            ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
            selected.setBillNo(row.containsProperty("billno") ? row.getString("billno") : null);
            selected.setBillStatus(row.containsProperty("billstatus") ? row.getString("billstatus") : null);
            selectedRows.add(selected);
        }
        Trace.say("selected " + selectedRows.size() + " rows");
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected List<DynamicObject> operationData() {
        List<DynamicObject> data = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            data.add(Store.get().load(getEntityId(), row.getPrimaryKeyValue()));
        }
        return data;
    }

    @Override
    protected void afterOperation(String type, OperationResult result) {
        if (!"donothing".equals(type)) {
            refresh();
        }
    }
}
