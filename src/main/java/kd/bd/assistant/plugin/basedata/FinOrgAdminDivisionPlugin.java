/*
 * Keeps a form's country, province and city fields in step. When the country changes,
 * refreshCountry clears province and city, sets whether they can be edited, and stores a
 * mainland-China flag in the page cache. refreshProvince and the city pick-list filter read that
 * flag back, so refreshCountry must run first; afterBindData calls the two in that order. The
 * province and city pick lists are also narrowed to match the chosen country or province.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class FinOrgAdminDivisionPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * 是否中国大陆地址的标识位 字面意思
	 */
	public static final String KEY_IS_CHINA_MAINLAND = "KEY_IS_CHINA_MAINLAND";

	/**
	 * 国家字段名
	 */
	public static final String COUNTRY = "country";

	/**
	 * 省市字段名
	 */
	public static final String PROVINCE = "province";

	/**
	 * 城市字段名
	 */
	public static final String CITY = "city";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		refreshCountry(false);
		refreshProvince(false);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit province = this.getControl(PROVINCE);
		province.addBeforeF7SelectListener(this);

		BasedataEdit city = this.getControl(CITY);
		city.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();

		if (COUNTRY.equals(propName)) {
			refreshCountry(true);
		} else if (PROVINCE.equals(propName)) {
			refreshProvince(true);
		}
	}

	/**
	 * 根据国家刷新省市、城市字段的启用及显示状态
	 *
	 * @param clearData
	 *            是否清空省市、城市字段
	 */
	private void refreshCountry(boolean clearData) {
		DynamicObject country = (DynamicObject) this.getModel().getValue(COUNTRY);
		// The result of CountryHelper.isChina decides the whole layout below, and it is also
		// cached for the other methods.
		boolean isChinaMainland = CountryHelper.isChina(country);
		if (clearData) {
			getModel().setValue(PROVINCE, null);
			getModel().setValue(CITY, null);
		}

		getView().setEnable(isChinaMainland, PROVINCE);
		getView().setVisible(isChinaMainland, PROVINCE);

		// Outside mainland China the city field is enabled here straight away. Inside it, city is
		// disabled here and only refreshProvince enables it, once a province is set.
		getView().setEnable(!isChinaMainland, CITY);

		// Stored as the text "true" or "false". A missing entry reads back as null, which
		// Boolean.parseBoolean turns into false.
		getPageCache().put(FinOrgAdminDivisionPlugin.KEY_IS_CHINA_MAINLAND, String.valueOf(isChinaMainland));
	}

	/**
	 * 根据省市刷新城市字段的启用状态
	 *
	 * @param clearData
	 *            是否清空城市字段
	 */
	private void refreshProvince(boolean clearData) {

		if (clearData) {
			getModel().setValue(CITY, null);
		}

		Object province = this.getModel().getValue(PROVINCE);
		// If refreshCountry has not yet stored the flag, this reads false and the city field's
		// enabled state is left untouched.
		boolean isChinaMainland = Boolean.parseBoolean(getPageCache().get(FinOrgAdminDivisionPlugin.KEY_IS_CHINA_MAINLAND));

		if (isChinaMainland) {
			// In mainland China, city stays disabled until a province has a value.
			getView().setEnable(province != null, CITY);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String propName = beforeF7SelectEvent.getProperty().getName();

		if (PROVINCE.equals(propName)) {
			DynamicObject country = (DynamicObject) this.getModel().getValue(COUNTRY);
			if (country != null) {
				Object countryId = country.getPkValue();

				// Province choices are limited to level-1 divisions of the chosen country. With no
				// country set, the list gets no filter.
				QFilter levelFilter = new QFilter("country", QCP.equals, countryId).and(new QFilter("level", QCP.equals, 1));

				ListShowParameter listShowPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

				listShowPara.getListFilterParameter().setFilter(levelFilter);
			}

		} else if (CITY.equals(propName)) {

			boolean isChinaMainland = Boolean.parseBoolean(getPageCache().get(FinOrgAdminDivisionPlugin.KEY_IS_CHINA_MAINLAND));

			QFilter qFilter = null;
			if (isChinaMainland) {
				// 如果是中国 那么依赖省字段
				DynamicObject provinceModel = (DynamicObject) this.getModel().getValue(PROVINCE);
				if (provinceModel != null) {
					// Cities are matched by their parent's number against the chosen province's
					// number.
					qFilter = new QFilter("parent.number", QCP.equals, provinceModel.get("number"));
				}
			} else {
				// 如果是其他国家 那么依赖国家字段
				DynamicObject country = (DynamicObject) this.getModel().getValue(COUNTRY);
				if (country != null) {
					Object countryId = country.getPkValue();
					// Outside mainland China, any division of the country flagged iscity can be
					// picked, whatever its parent.
					qFilter = new QFilter("country", QCP.equals, countryId).and(new QFilter("iscity", QCP.equals, true));
				}
			}

			ListShowParameter listShowPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

			// qFilter is still null when no province (mainland) or no country (elsewhere) is
			// chosen, and that null is what gets set as the list filter.
			listShowPara.getListFilterParameter().setFilter(qFilter);

		}
	}
}
