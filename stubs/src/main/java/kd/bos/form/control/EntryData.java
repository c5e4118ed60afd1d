/* Stand-in for the rows an entry grid shows. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    /** The end of the rows shown (all of them: one page): 0 when there are none. */
    public int getEndIndex() {
        return dataEntitys.length;
    }
}
