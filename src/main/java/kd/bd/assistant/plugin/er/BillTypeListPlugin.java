/*
 * Clears the default value of the first common filter column when the list's filter container
 * initializes.
 */
package kd.bd.assistant.plugin.er;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @description 单据导航：设置默认单据类型字段为空
 */
public class BillTypeListPlugin extends AbstractListPlugin {
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> columns = args.getCommonFilterColumns();
		// Assumes at least one common filter column exists, since get(0) throws on an empty list.
		FilterColumn column = columns.get(0);
		column.setDefaultValue("");
	}
}
