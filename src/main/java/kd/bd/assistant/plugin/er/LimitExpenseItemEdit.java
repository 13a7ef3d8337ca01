/*
 * Operation plugin for expense items that copies number into longnumber and guards changes to
 * amount control settings. onPreparePropertys loads the two control fields plus id, longnumber and
 * number, so both the validator and the transaction step can read them. For each stored item whose
 * stored isreimburseamountctl is not "0", the validator compares the new isreimburseamountctl and
 * reimburseamountctlmethod with the stored er_expenseitemedit row. When either differs, it checks
 * er_reimburseamount, er_dept_reimctl and er_standard for rows referencing the item and adds an
 * error for each table that has any. The first two query results are passed along so each of those
 * tables is queried at most once per item.
 */
package kd.bd.assistant.plugin.er;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LimitExpenseItemEdit extends AbstractOperationServicePlugIn {

	/**
	 * Field keys of the control flag and the control method, used both as loaded properties and as
	 * query columns.
	 */
	private String AMOUNTSTR = "isreimburseamountctl";
	private String AMOUNTSTRMETHOD = "reimburseamountctlmethod";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> list = e.getFieldKeys();
		list.add(AMOUNTSTR);
		list.add(AMOUNTSTRMETHOD);
		list.add("id");
		list.add("longnumber");
		list.add("number");
	}

	/**
	 * 将编码赋值给longnumber字段
	 * 
	 * @param e
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		for (DynamicObject dataEntity : e.getDataEntities()) {
			// Copies number into longnumber unchanged for every entity, so number EI01 gives
			// longnumber EI01.
			dataEntity.set("longnumber", dataEntity.get("number"));
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntitys = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntitys) {
					// Items with primary key 0 are skipped, since no stored row can be compared
					// with them. The cast assumes the key is a Long.
					Long pkValue = (Long) dataEntity.getDataEntity().getPkValue();
					if (pkValue == 0L) {
						continue;
					}
					// 当前页面选择的是否进行累计校验的字段值不为否 和 当前界面更新的累计校验控制方式的字段值 非更新内容
					// 则说明用户已经选择了相关的控制方式
					String reimburseamountctl = dataEntity.getDataEntity().getString(AMOUNTSTR);
					String reimburseamountctlmethod = dataEntity.getDataEntity().getString(AMOUNTSTRMETHOD);
					// 从DB中查询的基础资料的是否累计校验字段名称为否
					QFilter[] itemOne = new QFilter[] { new QFilter("id", "=", pkValue) };
					DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_expenseitemedit",
							AMOUNTSTRMETHOD + "," + AMOUNTSTR, itemOne);
					// Items with no stored row, or whose stored flag is "0", skip all checks, even
					// when the flag is being changed away from "0".
					if (Objects.isNull(dynamicObject) || "0".equals(dynamicObject.getString(AMOUNTSTR))) {
						// 此流程暂不支持
						continue;
					}
					// All three dependent tables are filtered by their expenseitem field equal to
					// this item's key.
					QFilter[] integralDateFilters = { new QFilter("expenseitem", "=", pkValue) };
					// 个人额度
					DynamicObjectCollection querySizeErreimburseamount = null;
					// 部门额度
					DynamicObjectCollection querySizeErdeptreimctl = null;
					// 已累计-累计方法(常规方法)控制方式变更,判断个人额度单数据 de-querySizeErreimburseamount , 部门额度单数据
							// de-querySizeErdeptreimctl 是否为空,如果不为空则不允许保存
					if (reimburseamountctlmethod != null
							&& !reimburseamountctlmethod.equals(dynamicObject.getString(AMOUNTSTRMETHOD))) {
						querySizeErreimburseamount = QueryServiceHelper.query("er_reimburseamount", "id",
								integralDateFilters);
						if (querySizeErreimburseamount.size() > 0) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("当前项目额度控制方法已经在个人额度单中有数据了,不允许修改",
											"LimitExpenseItemEdit_0", "bd-assistant-formplugin", new Object[0]));
						}

						querySizeErdeptreimctl = QueryServiceHelper.query("er_dept_reimctl", "id", integralDateFilters);
						if (querySizeErdeptreimctl.size() > 0) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("当前项目额度控制方法已经在部门额度单中有数据了,不允许修改",
											"LimitExpenseItemEdit_1", "bd-assistant-formplugin", new Object[0]));
						}
					}

					// 已累计-选择控制方法(常规规则)控制方式变更,判断个人额度单数据 de-querySizeErreimburseamount , 部门额度单数据de-querySizeErdeptreimctl.
					// 费用标准表数据是否为空,如果不为空则不允许保存
					if (reimburseamountctl != null
							&& !reimburseamountctl.equals(dynamicObject.getString(AMOUNTSTR))) {
						// 根据新的控制方式检查已有的额度单和费用标准数据
						switch (reimburseamountctl) {
						case "0":
							// Passing in the collection queried above avoids a second query. When
							// the method also changed, the same table can add both its method
							// error and this flag error.
							querySizeErreimburseamount = checkPersonAmt(dataEntity, integralDateFilters,
									querySizeErreimburseamount);
							querySizeErdeptreimctl = checkDeptAmt(dataEntity, integralDateFilters, querySizeErdeptreimctl);
							checkFeeStand(dataEntity, integralDateFilters);
							break;
						case "1":
							querySizeErdeptreimctl = checkDeptAmt(dataEntity, integralDateFilters, querySizeErdeptreimctl);
							checkFeeStand(dataEntity, integralDateFilters);
							break;
						case "2":
							querySizeErreimburseamount = checkPersonAmt(dataEntity, integralDateFilters,
									querySizeErreimburseamount);
							checkFeeStand(dataEntity, integralDateFilters);
							break;
						case "3":
							querySizeErreimburseamount = checkPersonAmt(dataEntity, integralDateFilters,
									querySizeErreimburseamount);
							querySizeErdeptreimctl = checkDeptAmt(dataEntity, integralDateFilters, querySizeErdeptreimctl);
							break;
						default:
							break;
						}
					}

				}
			}

			// Always queries er_standard, since no earlier step reads it, and adds an error when
			// any row references the item.
			private void checkFeeStand(ExtendedDataEntity dataEntity, QFilter[] integralDateFilters) {
				DynamicObjectCollection feeStandColl;
				// 费用标准表数据是否为空,如果不为空则不允许保存
				feeStandColl = QueryServiceHelper.query("er_standard", "id", integralDateFilters);
				if (feeStandColl.size() > 0) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("当前项目费用标准控制已经在费用标准中有数据了,不允许修改",
									"LimitExpenseItemEdit_2", "bd-assistant-formplugin", new Object[0]));
				}
			}

			// Queries er_dept_reimctl only when no earlier result is passed in, and adds the error
			// if any row exists. It returns the collection so the caller can reuse it.
			private DynamicObjectCollection checkDeptAmt(ExtendedDataEntity dataEntity, QFilter[] integralDateFilters,
					DynamicObjectCollection querySizeErdeptreimctl) {
				// 部门额度
				querySizeErdeptreimctl = querySizeErdeptreimctl == null
						? QueryServiceHelper.query("er_dept_reimctl", "id", integralDateFilters)
						: querySizeErdeptreimctl;
				if (querySizeErdeptreimctl.size() > 0) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("当前项目额度控制已经在部门额度单中有数据了,不允许修改",
									"LimitExpenseItemEdit_3", "bd-assistant-formplugin", new Object[0]));
				}
				return querySizeErdeptreimctl;
			}

			// Follows the same pattern as checkDeptAmt, but for er_reimburseamount and with its
			// own message.
			private DynamicObjectCollection checkPersonAmt(ExtendedDataEntity dataEntity, QFilter[] integralDateFilters,
					DynamicObjectCollection querySizeErreimburseamount) {
				querySizeErreimburseamount = querySizeErreimburseamount == null
						? QueryServiceHelper.query("er_reimburseamount", "id", integralDateFilters)
						: querySizeErreimburseamount;
				if (querySizeErreimburseamount.size() > 0) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("当前项目额度控制已经在个人额度单中有数据了,不允许修改",
									"LimitExpenseItemEdit_4", "bd-assistant-formplugin", new Object[0]));
				}
				return querySizeErreimburseamount;
			}
		});

	}

}
