/*
 * When a new invoice business-type record is created without a creating organization, createorg is
 * filled with the organization id of the current request; any organization already set is kept.
 */
package kd.bd.assistant.formplugin.imc;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

public class InvoiceBizTypeFormPlugin extends AbstractFormPlugin{
	
	@Override	
	public void afterCreateNewData(EventObject e) {
		DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");		// 创建组织
		if(createorg == null) {
			Long orgId = RequestContext.get().getOrgId();
			getModel().setValue("createorg", orgId);
		}
	}
}
