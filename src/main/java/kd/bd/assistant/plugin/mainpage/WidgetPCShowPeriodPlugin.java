/*
 * Opens the accounting period list, the entity basedata_period shown through the bos_list layout,
 * as a new main tab in the container tabap when the labelap control is clicked. No page id is
 * cached, so each click requests a new tab rather than reactivating one.
 */
package kd.bd.assistant.plugin.mainpage;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 工作台-> 核算期间Tab
 */
public class WidgetPCShowPeriodPlugin extends AbstractFormPlugin{
	

	@Override
	public void initialize() {
		this.addClickListeners(new String[] { "labelap" });
	}

	@Override
	public void click(EventObject evt) {
		// As in the currency widget, the source is cast to Button, so labelap is expected to be a
		// button control.
		Button btn = (Button) evt.getSource();
		if ("labelap".equalsIgnoreCase(btn.getKey())){
			showExpenseTab();
		}
	}
	
	private void showExpenseTab(){
		ListShowParameter parameter = new ListShowParameter();
	    // Only the entity id differs from the currency widget. The layout, show type and target
	    // container are the same.
	    parameter.setBillFormId("basedata_period");
	    parameter.setFormId("bos_list");
	    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	    parameter.getOpenStyle().setTargetKey("tabap");
	    this.getView().showForm(parameter);
	}

}
