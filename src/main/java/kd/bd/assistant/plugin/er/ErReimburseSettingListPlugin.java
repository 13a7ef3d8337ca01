/*
 * Restricts the list to enabled records whose number is not '0', whose useropenid is neither null
 * nor empty, and that have an entry with ispartjob equal to 0.
 */
package kd.bd.assistant.plugin.er;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @description 列表过滤：只显示已启用、有useropenid且非兼职的记录
 */
@Deprecated
public class ErReimburseSettingListPlugin extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		// The single ? placeholder takes the trailing argument 0, and the filter is appended to
		// any filters already in the event.
		QFilter qFilter = QFilter.of(
				"number != '0' and useropenid is not null and useropenid != '' and enable = 1 and entryentity.ispartjob =?",
				0);
		e.getQFilters().add(qFilter);
	}
}
