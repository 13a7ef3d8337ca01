/*
 * Drives the edit form of a financial institution record. The "type" code of the chosen finorgtype
 * decides which field groups refreshFinType shows, makes mandatory, or hides and clears. Picking a
 * bank category or a bebank entry fills the logo and the bank detail fields. afterBindData applies
 * any finTypeId passed by the caller, then lays out the form without clearing anything, then
 * converts the stored logo through FinPicHelper. The parent pick list is limited to the same type,
 * and the showlog operation opens a log form keyed by the record's number.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import kd.bd.assistant.helper.FinOpLogShowHelper;
import kd.bd.assistant.plugin.helper.BankCateHelper;
import kd.bd.assistant.plugin.helper.FinPicHelper;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FinOrgInfoEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
	/**
	 * Default picture used as the logo of new records whose type is set and is not "0".
	 */
	public static final String PATH_DEFTPIC = "/icons/pc/other/financial_institutions.png";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object finTypeId = getView().getFormShowParameter().getCustomParam("finTypeId");
		if (finTypeId != null) {
			// The parameter is cleared once used, so a later afterBindData on the same form does
			// not reset the type.
			getView().getFormShowParameter().setCustomParam("finTypeId", null);
			getModel().setValue("finorgtype", finTypeId);
		}
		// false keeps the loaded values, parent included.
		refreshFinType(false);

		String logo = (String) getModel().getValue("logo");
		if (StringUtils.isNotEmpty(logo)) {
			// The stored logo value is replaced by FinPicHelper.getRealPath of it, the same
			// conversion used wherever this form sets a logo.
			getModel().setValue("logo", FinPicHelper.getRealPath(logo));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit parent = this.getControl("parent");
		parent.addBeforeF7SelectListener(this);

		BasedataEdit bankCate = this.getControl("bank_cate");
		bankCate.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();

		if (StringUtils.equals(opKey, "showlog")) {
			Object number = getModel().getValue("number");
			FormShowParameter showPara = FinOpLogShowHelper.create("bd_finorginfo", number);
			getView().showForm(showPara);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		if (StringUtils.equals("finorgtype", propName)) {
			refreshFinType(true);
		} else if (StringUtils.equals("bank_cate", propName)) {
			// The new category is read from the first change-set entry. A category without a logo,
			// or no category, leaves the logo empty.
			DynamicObject bankCate = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (bankCate != null) {
				String logo = bankCate.getString("logo");
				if (StringUtils.isNotEmpty(logo)) {
					getModel().setValue("logo", FinPicHelper.getRealPath(logo));
				} else {
					getModel().setValue("logo", null);
				}
			} else {
				getModel().setValue("logo", null);
			}

		} else if (StringUtils.equals("bebank", propName)) {
			// Only a chosen bebank fills the fields. Clearing bebank keeps whatever was filled
			// before.
			DynamicObject beBank = (DynamicObject) getModel().getValue("bebank");
			if (beBank != null) {
				fillBankResData(beBank);
			}

		}

	}

	/**
	 * 处理 银行/单位 部分字段显示逻辑
	 *
	 * @param forceClear
	 *            是否强制清空字段 true - 隐藏即置空
	 */
	private void refreshFinType(boolean forceClear) {
		// Type codes map to field groups: "0" shows the bank fields, "1" shows org as mandatory,
		// "3" shows org as optional, and "2" or "4" show simple_name and org_number. Any other
		// value, including no type, hides every group.
		DynamicObject typeObj = (DynamicObject) this.getModel().getValue("finorgtype");
		final String type = typeObj == null ? null : typeObj.getString("type");

		// 上级字段始终显示，类型改变时清空已选值
		getView().setVisible(Boolean.TRUE, "parent");
		if (forceClear) {
			getModel().setValue("parent", null);
		}

		// Shows the field and sets its must-input flag from the tuple's boolean.
		Consumer<Tuple<FieldEdit, Boolean>> showCsm = control -> {
			getView().setVisible(Boolean.TRUE, control.item1.getKey());
			control.item1.setMustInput(control.item2);
		};
		// Hides the field, clears its value only under forceClear, and always drops must-input, so
		// a hidden field is never left mandatory.
		Consumer<Tuple<FieldEdit, Boolean>> hideAndClearCsm = control -> {
			getView().setVisible(Boolean.FALSE, control.item1.getKey());
			if (forceClear) {
				getModel().setValue(control.item1.getKey(), null);
			}
			control.item1.setMustInput(false);
		};

		// 构建控件列表
		List<Tuple<FieldEdit, Boolean>> bankControls = Arrays.asList(
				Tuple.create(this.<FieldEdit>getControl("name_eng"), Boolean.FALSE),
				Tuple.create(this.<FieldEdit>getControl("bank_cate"), Boolean.TRUE),
				Tuple.create(this.<FieldEdit>getControl("simple_name"), Boolean.FALSE),
				Tuple.create(this.<FieldEdit>getControl("union_number"), Boolean.FALSE),
				Tuple.create(this.<FieldEdit>getControl("swift_code"), Boolean.FALSE),
				Tuple.create(this.<FieldEdit>getControl("other_code"), Boolean.FALSE),
				Tuple.create(this.<FieldEdit>getControl("routingnum"), Boolean.FALSE),
				Tuple.create(this.<FieldEdit>getControl("address_eng"), Boolean.FALSE));
		// chControls and compControls hold the same org field but differ in must-input: mandatory
		// for type "1", optional for type "3".
		List<Tuple<FieldEdit, Boolean>> chControls = Collections
				.singletonList(Tuple.create(this.<FieldEdit>getControl("org"), Boolean.TRUE));
		List<Tuple<FieldEdit, Boolean>> compControls = Collections
				.singletonList(Tuple.create(this.<FieldEdit>getControl("org"), Boolean.FALSE));
		List<Tuple<FieldEdit, Boolean>> otherControls = Arrays.asList(
				Tuple.create(this.<FieldEdit>getControl("simple_name"), Boolean.FALSE),
				Tuple.create(this.<FieldEdit>getControl("org_number"), Boolean.FALSE));

		// 计算界面显示的字段
		if ("0".equals(type)) {
			// 隐藏其他控件
			Stream.concat(chControls.stream(), otherControls.stream())
					.filter(excludeControl(bankControls))
					.forEach(hideAndClearCsm);
			// Hiding runs before showing. The excludeControl filter keeps simple_name, which is in
			// both bankControls and otherControls, from being hidden and cleared for type "0"
			// before it is shown here.
			bankControls.forEach(showCsm);
		} else if ("1".equals(type)) {
			Stream.concat(bankControls.stream(), otherControls.stream())
					.filter(excludeControl(chControls))
					.forEach(hideAndClearCsm);
			chControls.forEach(showCsm);
		} else if ("3".equals(type)) {
			Stream.concat(bankControls.stream(), otherControls.stream())
					.filter(excludeControl(compControls))
					.forEach(hideAndClearCsm);
			compControls.forEach(showCsm);
		} else if ("2".equals(type) || "4".equals(type)) {
			// For types "2" and "4" the same filter spares simple_name, which also appears in
			// bankControls.
			Stream.concat(bankControls.stream(), chControls.stream())
					.filter(excludeControl(otherControls))
					.forEach(hideAndClearCsm);
			otherControls.forEach(showCsm);

			if ("4".equals(type)) {
				// Type "4" shows bank_cate again after the hide pass above. It stays optional,
				// because hideAndClearCsm turned off its must-input flag.
				getView().setVisible(Boolean.TRUE, "bank_cate");
			}
		} else {
			// Unknown or missing type: every group is hidden. simple_name appears twice in this
			// stream and is processed twice.
			Stream.concat(bankControls.stream(), Stream.concat(chControls.stream(), otherControls.stream()))
					.forEach(hideAndClearCsm);
		}

		OperationStatus opStatus = getView().getFormShowParameter().getStatus();
		// The logo default is applied only when adding a record, so existing records keep their
		// stored logo.
		if (OperationStatus.ADDNEW.equals(opStatus)) {
			if (type == null || "0".equals(type)) {
				getModel().setValue("logo", null);
			} else {
				getModel().setValue("logo", FinPicHelper.getRealPath(PATH_DEFTPIC));
			}

		}
	}

	/**
	 * The predicate is false for any tuple whose control equals a control in the list. The tuples'
	 * must-input booleans are ignored in the comparison.
	 */
	private Predicate<Tuple<FieldEdit, Boolean>> excludeControl(List<Tuple<FieldEdit, Boolean>> excludeControlList) {
		return o -> {
			for (Tuple<FieldEdit, Boolean> excludedControl : excludeControlList) {
				if (excludedControl.item1.equals(o.item1)) {
					return false;
				}
			}

			return true;
		};
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

		String propName = beforeF7SelectEvent.getProperty().getName();
		if ("parent".equals(propName)) {

			DynamicObject typeObj = (DynamicObject) this.getModel().getValue("finorgtype");
			// Parents are limited to institutions of the same type, and the type id is also passed
			// to the list as "finType". With no type chosen yet the list is not limited.
			if (typeObj == null) {
				return;
			}
			QFilter filter = new QFilter("finorgtype", QCP.equals, typeObj.getPkValue());

			ListShowParameter listShowPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			listShowPara.getListFilterParameter().setFilter(filter);

			listShowPara.setCustomParam("finType", typeObj.getPkValue());
		}
	}

	/**
	 * 填充银行信息
	 * 
	 * @param bebank
	 *            选中的行名行号数据
	 */
	private void fillBankResData(DynamicObject bebank) {
		// The full bd_bebank record is reloaded by primary key, and every field below is read from
		// it rather than from the selected value.
		bebank = BusinessDataServiceHelper.loadSingle(bebank.getPkValue(), "bd_bebank");
		fillCommonResData(bebank);

		IDataModel model = this.getModel();
		model.setValue("name_eng", bebank.getString("name_eng"));
		model.setValue("union_number", bebank.getString("union_number"));
		model.setValue("swift_code", bebank.getString("swift_code"));
		model.setValue("routingnum", bebank.getString("routingnum"));
		model.setValue("address_eng", bebank.getString("address_eng"));
		model.setValue("other_code", bebank.getString("other_code"));

		String unionNumber = bebank.getString("union_number");
		String name = bebank.getString("name");
		// The bank category is looked up from the bank name and union number. A null result clears
		// bank_cate and shows the tip below.
		DynamicObject bankCate = BankCateHelper.findBankCate(name, unionNumber);
		model.setValue("bank_cate", bankCate);

		if (bankCate == null) {
			getView().showTipNotification(ResManager.loadKDString("未找到匹配的银行类别, 请手动添加", "FinOrgInfoEditPlugin_0",
					"bos-bd-formplugin", new Object[] {}));
		}
	}

	/**
	 * 填充公共字段数据 名称、地址、国家、省市等
	 * 
	 * @param resData
	 *            来源数据
	 */
	private void fillCommonResData(DynamicObject resData) {

		IDataModel model = this.getModel();
		// The name takes the locale string's value for the current locale, not the full
		// multilingual value.
		model.setValue("name", resData.getLocaleString("name").getLocaleValue());
		model.setValue("address", resData.getString("address"));
		model.setValue("telephone", resData.getString("telephone"));
		model.setValue("fax", resData.getString("fax"));

		DynamicObject province = resData.getDynamicObject("province");
		DynamicObject city = resData.getDynamicObject("city");
		DynamicObject country = resData.getDynamicObject("country");

		// Each base-data field is set by primary key. A missing reference in the source clears the
		// matching field.
		model.setValue("country", country != null ? country.getPkValue() : null);
		model.setValue("province", province != null ? province.getPkValue() : null);
		model.setValue("city", city != null ? city.getPkValue() : null);
	}
}
