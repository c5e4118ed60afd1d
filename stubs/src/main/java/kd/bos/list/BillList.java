/* Stand-in for the platform's list grid control (billlistap). */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private kd.bos.entity.filter.FilterParameter filterParameter = new kd.bos.entity.filter.FilterParameter();

    public void refresh() {
        ((IListView) view).refresh();
    }

    public void clearSelection() {
        if (view instanceof IListView) {
            ((IListView) view).clearSelection();
        }
    }

    public void setFilterParameter(kd.bos.entity.filter.FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** Shows the rows again: in a form, the rows of the control's entity ("entity" in its metadata) that pass the filter. */
    public void refreshData() {
        if (view instanceof IListView) {
            refresh();
            return;
        }
        String entity = ((standin.FormViewImpl) view).controlMeta(key).getString("entity");
        kd.bos.dataentity.entity.DynamicObjectCollection rows = kd.bos.servicehelper.QueryServiceHelper.query(entity, "number,name",
                filterParameter.getQFilters().toArray(new kd.bos.orm.query.QFilter[0]),
                filterParameter.getOrderBy() == null ? "id" : filterParameter.getOrderBy());
        java.util.List<String> shown = new java.util.ArrayList<>();
        rows.forEach(row -> shown.add(row.getString("number") + " " + row.getString("name")));
        changeState("rows", shown);
    }

    /** The row the user last clicked (its hyperlink, or the first selected row). */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }
}
