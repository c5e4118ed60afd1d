/* Stand-in for the platform's list grid control (billlistap). */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public void refresh() {
        ((IListView) view).refresh();
    }

    /** The row the user last clicked (its hyperlink, or the first selected row). */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }
}
