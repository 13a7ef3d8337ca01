/*
 * Form plugin that keeps the material field in step with masterid. Every change of masterid is
 * copied into material, and after data binding an existing masterid's primary key is copied again,
 * without marking the bill as changed. It also limits the masterid lookup to records whose status
 * is C.
 */
package kd.bd.assistant.plugin.cal;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.MasterBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class MaterialCalInfoPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener{

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first change-set entry is read, so a change affecting several rows mirrors only
		// the first.
		Object newObj = e.getChangeSet()[0].getNewValue();
		Object oldObj = e.getChangeSet()[0].getOldValue();

		switch (key.toLowerCase(Locale.ENGLISH)) {
		case "masterid":
			// The new value is passed as is, so clearing masterid also clears material.
			this.getModel().setValue("material", newObj);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		
		super.afterBindData(e);
		
		if (this.getModel().getValue("masterid") != null) {

			DynamicObject masterid = (DynamicObject) this.getModel().getValue("masterid");
			// The cast assumes the primary key of masterid is a Long.
			this.getModel().setValue("material", (Long) masterid.getPkValue());

			// Resetting the changed flag keeps this copy from marking a freshly opened bill as
			// modified.
			this.getModel().setDataChanged(false);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		MasterBasedataEdit materialEdit = (MasterBasedataEdit)this.getView().getControl("masterid");
		materialEdit.addBeforeF7SelectListener(this);
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		
		String fieldKey = e.getProperty().getName();

        // The cast assumes the masterid lookup is shown as a list.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		
		//物料F7过滤已审核的数据
		if ("masterid".equals(fieldKey)) {
			List<QFilter> filters = new ArrayList<>(4);
			QFilter auditFilter = new QFilter("status", "=", "C");
            filters.add(auditFilter);
            showParameter.getListFilterParameter().setQFilters(filters);
        }
	
	}

}
