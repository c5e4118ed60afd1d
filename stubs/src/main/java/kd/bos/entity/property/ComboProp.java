/* Stand-in for the platform's combo property: its items, value to caption, from metadata. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name) {
        super(name, "combo");
    }

    public Map<String, String> getItems() {
        return items;
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> comboItems = new ArrayList<>();
        items.forEach((value, caption) -> comboItems.add(new ValueMapItem(value, new LocaleString(caption))));
        return comboItems;
    }

    /** The caption of an item's value. */
    public String getItemByName(String value) {
        return items.getOrDefault(value, value);
    }
}
