/*
 * Looks up the display name of a dropdown option from its stored value, reading the option list
 * from the control's combo property metadata.
 */
package kd.imc.bdm.common.util;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;

/**
 * 下拉框取值
 */
public class ComboEditUtil {

    /**
     * 下拉项的名称，没有该值时为空串
     */
    public static String getComboNameByValue(ComboEdit comboEdit, String value) {
        // The cast assumes the control is bound to a combo property. The first option whose value
        // equals the argument wins, and a null value never matches, so it also yields the empty
        // string.
        for (ValueMapItem item : ((ComboProp) comboEdit.getProperty()).getComboItems()) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return "";
    }
}
