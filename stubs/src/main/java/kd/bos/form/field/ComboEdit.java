/* Stand-in for the platform's combo editor: its items can be set at run time. */
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        changeState("items", items);
    }

    /** A tip beside the field. */
    public void addTips(kd.bos.entity.Tips tips) {
        changeState("tips", tips.getTitle().getLocaleValue() + ": " + tips.getContent().getLocaleValue());
    }

    public void hideTips() {
        changeState("tips", null);
    }
}
