// Stand-in for the host's TextProp: a text field; "localetext" fields hold a LocaleString.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends FieldProp {
    private boolean localized;

    public TextProp() {
        propertyType = String.class;
        defaultValue = "";
    }

    public boolean isLocalized() { return localized; }

    public void setLocalized(boolean localized) {
        this.localized = localized;
        propertyType = localized ? LocaleString.class : String.class;
    }
}
