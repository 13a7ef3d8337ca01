/*
 * Adds a filter type = "A" to BOM version lists opened as a picker (form id bos_listf7), unless
 * some filter already names type at the top level or in a nested filter. Lists opened in any other
 * form get no extra type filter.
 */
package kd.bd.assistant.plugin.bom;

import java.util.Iterator;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * BOM版本列表插件
 * 
 */
public class BOMVersionListPluginNew extends AbstractListPlugin {

    public static final String KEY_TYPE = "type";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        boolean isF7 = "bos_listf7".equalsIgnoreCase(this.getView().getFormShowParameter().getFormId());
        if (isF7) {
            List<QFilter> filters = e.getQFilters();
            Iterator<QFilter> it = filters.iterator();
            boolean hasTypeFilter = false;
            while (it.hasNext()) {
                QFilter filter = it.next();
                if (filter.getProperty().equals(KEY_TYPE)) {
                    hasTypeFilter = true;
                    break;
                }

                // Nested filters are searched too; the inner break leaves only this loop, but
                // hasTypeFilter is already true, so the result is the same.
                List<QFilter.QFilterNest> allFilters = filter.getNests(true);
                for (QFilter.QFilterNest sub : allFilters) {
                    QFilter qfSub = sub.getFilter();
                    String subfieldNumber = qfSub.getProperty();
                    if (subfieldNumber.equals(KEY_TYPE)) {
                        hasTypeFilter = true;
                        break;
                    }
                }
            }
            if (hasTypeFilter) {
                return;
            }
            // With no type filter the picker shows only type "A" records.
            QFilter typeFilter = new QFilter("type", "=", "A");
            e.getQFilters().add(typeFilter);
        }
    }

}
