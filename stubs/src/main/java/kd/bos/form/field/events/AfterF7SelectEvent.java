/* Stand-in for the platform's event after the user picked a row in an F7 list (the value is set). */
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private final int row;
    private final Object selectedPk;

    public AfterF7SelectEvent(Object source, int row, Object selectedPk) {
        super(source);
        this.row = row;
        this.selectedPk = selectedPk;
    }

    public int getRow() {
        return row;
    }

    public Object getSelectedPk() {
        return selectedPk;
    }

    /** The row picked in the F7 list. */
    public kd.bos.entity.datamodel.ListSelectedRow getListSelectedRow() {
        return new kd.bos.entity.datamodel.ListSelectedRow(selectedPk);
    }

    /** Values typed into the field instead of a pick: none here, the user always picks. */
    public java.util.List<Object> getInputValues() {
        return null;
    }
}
