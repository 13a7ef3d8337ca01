// Stand-in for the host's CommonFilterColumn: a common (always shown) filter column.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;

public class CommonFilterColumn extends FilterColumn {
    private LocaleString caption;
    private final List<Consumer<SetFilterEvent>> setFilterListeners = new ArrayList<>();

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName, List<Object> defaultValues) {
        super(fieldName, defaultValues);
    }

    public LocaleString getCaption() { return caption; }

    public void setCaption(LocaleString caption) { this.caption = caption; }

    /** Listeners that narrow the column's choices (asked when the user opens them). */
    public void addSetFilterListeners(Consumer<SetFilterEvent> listener) { setFilterListeners.add(listener); }

    public List<Consumer<SetFilterEvent>> getSetFilterListeners() { return setFilterListeners; }

    // The stand-in's filter panel lists a column by its field and listeners alone: the panel, view, entity
    // type, context and type a plug-in gives a column it builds change nothing it shows.
    public void setParentViewKey(String key) {
    }

    public void setView(IFormView view) {
    }

    public void setEntityType(MainEntityType type) {
    }

    public void setContext(FilterContainer.Context context) {
    }

    public void setType(String type) {
    }

    public void initProperties() {
    }
}
