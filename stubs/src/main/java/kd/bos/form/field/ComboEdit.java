/* Stand-in for the platform's combo editor: its items can be set at run time. */
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        changeState("items", items);
    }
}
