/*
 * Adds a caller-supplied filter to a mobile list. When the form was opened with a 'preFilters'
 * custom parameter holding a serialized QFilter, setFilter rebuilds it and appends it to the
 * list's query filters.
 */
package kd.bd.assistant.plugin.er.mobile;

import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 费用项目列表放开到移动端，需要兼容，需要预过滤
 *
 */

public class ExpenseItemListPlugin extends AbstractMobListPlugin {

    private static final Log log = LogFactory.getLog(ExpenseItemListPlugin.class);


    public void setFilter(SetFilterEvent e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        try {
            String filterString = (String) customParams.get("preFilters");
            if (filterString != null) {
                QFilter preFilters = QFilter.fromSerializedString(filterString);
                e.getQFilters().add(preFilters);
            }
        } catch (Exception exp) {
            // A missing parameter adds nothing, and a value that is not a String or fails to
            // deserialize is only logged, so the list still opens without the extra filter.
            log.error(exp);
        }
    }
}
