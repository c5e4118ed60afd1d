/* Stand-in for the platform's event after an entry row was added. */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {
    private final EntryProp entryProp;
    private final int row;

    public AfterAddRowEventArgs(EntryProp entryProp, int row) {
        this.entryProp = entryProp;
        this.row = row;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int getRow() {
        return row;
    }
}
