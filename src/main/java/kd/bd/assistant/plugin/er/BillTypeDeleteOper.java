/*
 * Adds a delete validator that rejects each bill type still referenced by an er_expenseitembill
 * record.
 */
package kd.bd.assistant.plugin.er;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description  单据导航列表，删除校验
 */
public class BillTypeDeleteOper extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		e.addValidator(new AbstractValidator() {
			@SuppressWarnings("deprecation")
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				// Each selected entity is checked on its own. A single er_expenseitembill whose
				// billtype.id equals the entity's primary key is enough to add the error, and the
				// error is attached to that entity alone.
				for (ExtendedDataEntity ex : dataEntities) {
					DynamicObject dobj = ex.getDataEntity();
					Object billTypeId;
					billTypeId = dobj.getPkValue();
					QFilter[] qfs = new QFilter[1];
					qfs[0] = new QFilter("billtype.id", "=", billTypeId);
					// Only billtype.id is loaded, since the result serves just to test whether a
					// referencing record exists.
					DynamicObject relation = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitembill",
							"billtype.id", qfs);
					if (relation != null) {
						this.addErrorMessage(ex, ResManager.loadKDString("该单据已被引用，不能删除",
								"BillTypeDeleteOper_0", "bd-assistant-formplugin", new Object[0]));
					}
				}
			}
		});
	}
}
