/* Stand-in for the platform's combo property: its items, value to caption, from metadata. */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComboProp extends FieldProp {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name) {
        super(name, "combo");
    }

    public Map<String, String> getItems() {
        return items;
    }

    /** The caption of an item's value. */
    public String getItemByName(String value) {
        return items.getOrDefault(value, value);
    }
}
