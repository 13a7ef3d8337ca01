// Stand-in for the host's ComboProp (a world "combo" field with its items).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        propertyType = String.class;
        defaultValue = "";
    }

    public List<ValueMapItem> getComboItems() { return comboItems; }
}
