// Stand-in for the host's FilterField: a field of an entity that filters can use (entry fields are captioned
// "<entry>.<field>").
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

public class FilterField {
    private final IDataEntityProperty fieldProp;

    public FilterField(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public String getFieldName() { return fieldProp.getName(); }

    public IDataEntityProperty getFieldProp() { return fieldProp; }

    /** The path a QFilter takes to the field: through its entry when it sits in one. */
    public String getPath() {
        return fieldProp.getParent() instanceof EntryType ? fieldProp.getParent().getName() + "." + getFieldName() : getFieldName();
    }

    public LocaleString getCaption() {
        String caption = fieldProp.getDisplayName().toString();
        return new LocaleString(fieldProp.getParent() instanceof EntryType
                ? fieldProp.getParent().getDisplayName() + "." + caption : caption);
    }
}
