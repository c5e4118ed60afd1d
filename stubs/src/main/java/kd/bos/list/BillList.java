/* Stand-in for the platform's list grid control (billlistap). */
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {
    public void refresh() {
        ((IListView) view).refresh();
    }
}
