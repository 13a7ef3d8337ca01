// Stand-in for the host's ComboEdit: the items it is given go to the log.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) { log("comboItems " + key + " = " + items); }
}
