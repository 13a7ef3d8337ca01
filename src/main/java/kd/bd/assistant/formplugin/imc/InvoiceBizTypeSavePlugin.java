/*
 * On save, rejects a invoice business-type record that shares an invoice type and a business
 * category with another stored record. onPreparePropertys asks the operation to load both
 * multi-select fields with their fbasedataid entries, so that the validator can read them. For
 * each entity, the validator collects those ids and queries bd_invoicebiztype for another record
 * matching both sets. It adds one error to the entity when such a record is found.
 */
package kd.bd.assistant.formplugin.imc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 保存校验：同一种发票类型与业务分类只能被一个发票业务类别引用。
 */
public class InvoiceBizTypeSavePlugin extends AbstractOperationServicePlugIn {
	
	@Override	
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These keys make the operation load the fields that the validator below reads.
		e.getFieldKeys().add("mulinvoicetype");
		e.getFieldKeys().add("mulinvoicetype.fbasedataid");
		e.getFieldKeys().add("mulbiz");
		e.getFieldKeys().add("mulbiz.fbasedataid");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			
			@Override
			public void validate() {
				for (ExtendedDataEntity extDataEntity : this.dataEntities) {
					
					DynamicObject dataEntity = extDataEntity.getDataEntity();
					
					DynamicObjectCollection mulinvoicetype = dataEntity.getDynamicObjectCollection("mulinvoicetype");	// 发票类型
					// Each row of the multi-select field holds the chosen base data under
					// fbasedataid, and the primary key of that base data is collected here.
					Object[] invoiceTypeId = mulinvoicetype.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).toArray(); // 筛选出的对象的id集合
					
					DynamicObjectCollection mulbiz = dataEntity.getDynamicObjectCollection("mulbiz");	// 业务分类
					Object[] bizId = mulbiz.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).toArray(); // 筛选出的对象的id集合
				
					QFilter idQF = null;
					// A new record has no key, or key 0, so nothing is excluded. A stored record
					// excludes its own id so that it does not clash with itself.
					if(dataEntity.getPkValue() != null && (long)dataEntity.getPkValue() != 0) {
						idQF = new QFilter("id", "!=", (long)dataEntity.getPkValue());
					}
					
					// Both "in" filters must match, so a clash needs a shared type and a shared
					// category. For example, types {A,B} with category {X} clash with a record
					// that holds type B and categories {X,Y}.
					DynamicObject[] clashes = BusinessDataServiceHelper.load("bd_invoicebiztype", "id", new QFilter[] {
							new QFilter("mulinvoicetype.fbasedataid", "in", invoiceTypeId),
							new QFilter("mulbiz.fbasedataid", "in", bizId),
							idQF
					});
					if(clashes != null && clashes.length > 0) {
						addErrorMessage(extDataEntity, ResManager.loadKDString("同一个领域内，同一种发票类型只能被一个发票业务类别引用。", "InvoiceBizTypeSavePlugin_0", "bd-assistant-formplugin", new Object[0]));
					}
				}
			}
		});
	}
}
