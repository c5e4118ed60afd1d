/* Stand-in for the platform's event before the F7 list opens: plug-ins narrow its rows or cancel it. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final int row;
    private List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    /** The field whose F7 list opens. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return ((kd.bos.form.field.FieldEdit) getSource()).getProperty();
    }

    public int getRow() {
        return row;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
