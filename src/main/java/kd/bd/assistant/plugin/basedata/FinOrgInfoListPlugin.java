/*
 * Drives the bd_finorginfo tree list. It sorts rows by number and name, limits city filters to
 * level-2 divisions, and converts each page's logo values through FinPicHelper. It opens a
 * bd_bebank dialog to import banks and handles the result when the dialog closes. On binding,
 * outside lookup mode, it counts enabled bank-type records without a bank category and offers to
 * filter the list to them. The KEY_BANKCATE page-cache entry marks that this check has run. The
 * refresh toolbar item removes the entry so the check runs again on the next bind.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bd.assistant.plugin.helper.FinPicHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.CodeRuleServiceHelper;

/**
 * 金融机构列表交互插件 {bd_finorginfo}
 */
public class FinOrgInfoListPlugin extends StandardTreeListPlugin {

	public final static String TBL_SETCATE = "tblsetcate";

	public final static String TBL_FINTYPE = "tblfinorgtype";

	public final static String TBL_RESIN_BANK = "tblresin";

	/**
	 * 引入银行对话框关闭回调动作标识
	 */
	public static final String KEY_RESIN = "KEY_RESIN";

	/**
	 * 银行类别维护确认框回调标识及页面缓存标识
	 */
	public static final String KEY_BANKCATE = "KEY_BANKCATE";

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		// 城市的过滤框只显示二级行政区划

		final CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
		if ("city.number".equals(filterCol.getFieldName())) {
			// The common filter column and the filter container's F7 both add the same level-2
			// filter, so the two city filters offer the same divisions.
			args.getQFilters().add(getCityFilter());
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);

		String fieldName = args.getFieldName();

		if ("city.id".equals(fieldName)) {
			args.getQfilters().add(getCityFilter());
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		BillList billList = this.getControl("billlistap");

		// 按编码、名称排序
		String orderBy = String.format("%s, %s", "number", "name");
		billList.setOrderBy(orderBy);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

		String itemKey = evt.getItemKey();

		if (StringUtils.equals("tblrefresh", itemKey)) {
			// Removing the marker lets afterBindData count and prompt again after this refresh.
			getPageCache().remove(FinOrgInfoListPlugin.KEY_BANKCATE);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

		args.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection dataList = super.getData(start, limit);

				if (dataList.isEmpty()) {
					return dataList;
				}

				// Only the first row's entity type is checked, and the answer applies to the whole
				// page.
				if (!dataList.get(0).getDataEntityType().getProperties().containsKey("logo")) {
					return dataList;
				}

				for (DynamicObject data : dataList) {
					String logo = data.getString("logo");
					if (StringUtils.isNotEmpty(logo)) {
						// The converted path is set only on the rows returned for display.
						data.set("logo", FinPicHelper.getRealPath(logo));
					}
				}

				return dataList;
			}
		});
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();
		if (StringUtils.equals(opKey, "batchresin")) {
			ORM orm = ORM.create();
			// A blank new object is built only to ask whether a coding rule exists for
			// bd_finorginfo. The batch import dialog opens only if one does, while single import
			// skips this check.
			DynamicObject finOrgInfo = orm.newDynamicObject("bd_finorginfo");

			// 检查编码规则
			boolean exist = CodeRuleServiceHelper.isExist("bd_finorginfo", finOrgInfo, null);

			if (!exist) {
				getView().showTipNotification(ResManager.loadKDString("请先设置编码规则", "FinOrgInfoListPlugin_0",
						"bos-bd-formplugin", new Object[] {}));
			} else {
				showResInDialog(true);
			}

		} else if (StringUtils.equals(opKey, "singleresin")) {
			showResInDialog(false);
		} else if (StringUtils.equals(opKey, "showbankcate")) {
			ListShowParameter showPara = new ListShowParameter();

			showPara.setBillFormId("bd_bankcgsetting");
			showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);

			getView().showForm(showPara);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		String isFilterBankCate = getPageCache().get(FinOrgInfoListPlugin.KEY_BANKCATE);
		ListShowParameter sp = (ListShowParameter) getView().getFormShowParameter();

		if (isFilterBankCate == null && !sp.isLookUp()) {
			// An empty string, not null, is stored before counting, so the prompt appears at most
			// once until refresh removes the entry.
			getPageCache().put(FinOrgInfoListPlugin.KEY_BANKCATE, "");
			ORM orm = ORM.create();
			// Counts records matching getNonBankCateFilter. A count of zero shows no prompt.
			int count = orm.count("bd_finorginfo", "bd_finorginfo", new QFilter[] { getNonBankCateFilter() });
			if (count > 0) {
				getView().showConfirm(String.format(
						ResManager.loadKDString("%d条合作金融机构没有维护“银行类别”，会影响数据过滤和统计，立刻进行维护？",
								"FinOrgInfoListPlugin_1", "bos-bd-formplugin", new Object[] {}),
						count), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(FinOrgInfoListPlugin.KEY_BANKCATE, this));
			}

		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		if (StringUtils.equals(FinOrgInfoListPlugin.KEY_BANKCATE, callBackId)
				&& event.getResult().equals(MessageBoxResult.Yes)) {
			BillList list = this.getControl("billlistap");
			// Answering Yes replaces the list filter with the same condition used for the count,
			// then reloads the list.
			list.setFilter(getNonBankCateFilter());

			list.refresh();
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

	}

	private QFilter getCityFilter() {
		return new QFilter("level", QCP.equals, 2);
	}

	/**
	 * 没有银行类别的 过滤
	 *
	 * @return 已启用且未维护银行类别的银行类金融机构过滤条件
	 */
	private QFilter getNonBankCateFilter() {
		// The conditions are joined by AND: bank_cate id equals 0L, finorgtype type is "0" (the
		// bank type in the edit form), and enable is true.
		return new QFilter("bank_cate", QCP.equals, 0L).and(new QFilter("finorgtype.type", QCP.equals, "0")).and(
				new QFilter("enable", QCP.equals, true));
	}

	/**
	 * 展示引入银行资源对话框
	 *
	 * @param isMultiSelect
	 *            是否多选 true 多选 false 单选
	 */
	private void showResInDialog(boolean isMultiSelect) {
		ListShowParameter showPara = ShowFormHelper.createShowListForm("bd_bebank", isMultiSelect);

		// KEY_RESIN ties this dialog's closing to the branch in closedCallBack.
		showPara.setCloseCallBack(new CloseCallBack(this, FinOrgInfoListPlugin.KEY_RESIN));

		StyleCss css = new StyleCss();
		css.setWidth("1440px");
		css.setHeight("650px");
		showPara.getOpenStyle().setInlineStyleCss(css);
		showPara.setCustomParam("resin", true);

		getView().showForm(showPara);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (StringUtils.equals(actionId, FinOrgInfoListPlugin.KEY_RESIN)) {
			Object returnData = closedCallBackEvent.getReturnData();
			// A null return leaves the list as it is.
			if (returnData != null) {
				// 如果是查找列表 则返回数据并关闭列表界面 否则刷新列表
				ListShowParameter sp = (ListShowParameter) getView().getFormShowParameter();
				if (sp.isLookUp()) {
					// In lookup mode the dialog's result is handed on to this list's own caller,
					// and the list closes.
					getView().returnDataToParent(returnData);
					getView().close();
				} else {
					getView().invokeOperation("refresh");
				}
			}
		}
	}
}
