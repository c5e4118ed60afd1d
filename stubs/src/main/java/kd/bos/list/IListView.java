/* Stand-in for the platform's list view: the rows the user selected, and refresh. kd.bos.mvc.list.ListView does the work. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    void refresh();

    void clearSelection();
}
