/* Stand-in for the platform's entry grid: the rows the user selected, and row operations hidden per row. */
package kd.bos.form.control;

import java.util.List;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user selects rows (the runner's "select" on a form). */
    public void selectRows(int[] rows) {
        selectRows = rows;
        changeState("selected", java.util.Arrays.toString(rows));
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public void hideOperateItems(String columnKey, int row, List<String> itemKeys) {
        changeState(columnKey + "[" + row + "] hidden", itemKeys);
    }
}
