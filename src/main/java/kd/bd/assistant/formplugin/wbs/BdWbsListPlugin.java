/*
 * Limits the WBS tree list to one project at a time. initializeTree caches the id of the
 * lowest-numbered enabled project with status C in the page cache under "defprojectid". That
 * cached id seeds the project.number filter default and the project passed to new WBS records, and
 * it is the last fallback when choosing the project. getSelectProjectId picks the project from the
 * page's list filter, then from the control filters, then from that cache. refreshNode and
 * afterBindData use its result and do nothing more when it returns 0. A scheme query is rejected
 * unless it has a non-empty project number condition.
 */
package kd.bd.assistant.formplugin.wbs;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BdWbsListPlugin extends StandardTreeListPlugin {

	@Override
	public void filterContainerInit(final FilterContainerInitArgs args) {
		super.filterContainerInit(args);

		final List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			final String fieldName = filterColumn.getFieldName();
			// Only the first column whose field name contains project.number gets the default,
			// because the loop stops there.
			if (!fieldName.contains("project.number")) {
				continue;
			}

			// 项目设置
			final String defprojectid = getPageCache().get("defprojectid");
			// If no project qualified in cacheDefProject, the column keeps its own default.
			if (StringUtils.isNotEmpty(defprojectid)) {
				filterColumn.setDefaultValue(defprojectid);
			}
			break;
		}
	}

	@Override
	public void filterContainerSearchClick(final FilterContainerSearchClickArgs args) {

		// 校验方案查询是否有项目过滤条件
		final List<Map<String, List<Object>>> schemefilters = (List) args.getFilterValues().get("schemefilter");
		// With no scheme filter present, the project check is skipped.
		if (schemefilters != null) {
			boolean existsProject = false;
			for (final Map<String, List<Object>> map : schemefilters) {
				final List<Object> fieldName = map.get("FieldName");
				// Each scheme condition gives its field name and its value as lists, and only the
				// first entry of each is read.
				if (StringUtils.equals(fieldName.get(0).toString(), "project.number")) {
					existsProject = true;
					final List<Object> value = map.get("Value");
					final String projectNum = value.get(0).toString();
					if (StringUtils.isEmpty(projectNum)) {
						throw new KDBizException(ResManager.loadKDString("方案查询项目号过滤条件值不能为空。", "BdWbsListPlugin_0", "bd-assistant-formplugin", new Object[0]));
					}
				}
			}
			// The search is refused when none of the conditions is on project.number.
			if(!existsProject) {
				throw new KDBizException(ResManager.loadKDString("方案查询未设置项目号过滤条件。", "BdWbsListPlugin_1", "bd-assistant-formplugin", new Object[0]));
			}
		}
		// The parent search runs only when both checks pass, because each exception ends the
		// method first.
		super.filterContainerSearchClick(args);
	}

	@Override
	public void beforeShowBill(final BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);

		// 设置默认项目
		if (e.getParameter().getStatus() == OperationStatus.ADDNEW) {
			final ControlFilters controlFilters = this.getControlFilters();
			String projectIdStr = getPageCache().get("defprojectid");
			if (controlFilters != null) {
				List<Object> filters = controlFilters.getFilter("project.id");
				if (filters != null && !filters.isEmpty()) {
					// A project.id control filter overrides the cached default. For example, a
					// list opened with project.id 1001 passes 1001 even if the cache holds another
					// id.
					projectIdStr = filters.get(0).toString();
				}
			}
			if (!StringUtils.isEmpty(projectIdStr)) {
				// Passed as a Long under "project", which BdWbsEdit reads in afterCreateNewData to
				// fill the project field.
				e.getParameter().setCustomParam("project", Long.parseLong(projectIdStr));
			}
		}
	}

	@Override
	public void refreshNode(final RefreshNodeEvent e) {

		final TreeListModel treemodel = (TreeListModel) getTreeListView().getTreeModel();

		// 按创建时间排序
		treemodel.getQueryParas().put("order", "createtime asc");
		super.refreshNode(e);

		// 项目号过滤
		final long projectId = this.getSelectProjectId();
		// When no project is resolved, no project filter is added to the tree.
		if (projectId == 0) {
			return;
		}
		QFilter qFilter = new QFilter("project.id", "=", projectId);

		// 视图过滤
		treemodel.getTreeFilter().add(qFilter);
	}

	@Override
	public void initializeTree(final EventObject e) {

		// 设置默认项目
		this.cacheDefProject();
		super.initializeTree(e);
	}

	// 缓存默认项目
	private void cacheDefProject() {
		// Fetches at most one row, ordered by number, so the default is the lowest-numbered
		// project that is enabled and has status C.
		final DynamicObjectCollection query = QueryServiceHelper.query("bd_project", "id", new QFilter[] {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")}, "number", 1);
		// If no project qualifies, the cache is left unset and later lookups may return 0.
		if (! query.isEmpty() ) {
			String id = query.get(0).getString("id");
			getPageCache().put("defprojectid", id);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 项目号过滤下
		final long projectId = this.getSelectProjectId();
		if (projectId == 0) {
			return;
		}

		// 设置树的头结点为项目名称
		final DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(projectId, "bd_project", "number,name");
		// The root text becomes name(number), for example "Plant A(P001)".
		getTreeModel().getRoot().setText(project.getString("name")+"("+project.getString("number")+")");
	}

	// 项目设置
	private long getSelectProjectId() {

		final ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
		final ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
		final List<QFilter> qFilters = listFilterParameter.getQFilters();

		// 页面过滤方案的项目
		for (QFilter qFilter : qFilters) {
			if (StringUtils.equals("project.id", qFilter.getProperty())) {
				Object value = qFilter.getValue();
				// Only a Long value is accepted, so a project.id condition holding any other type
				// falls through.
				if (value instanceof Long) {
					return Long.parseLong(qFilter.getValue().toString());
				}
			}
		}

		// 页面过滤项目非ID
		if (!qFilters.isEmpty()) {
			return 0;
		}

		// 打开页面默认过滤项目
		final ControlFilters controlFilters = this.getControlFilters();
		String projectIdStr = getPageCache().get("defprojectid");
		if (controlFilters != null) {
			List<Object> filters = controlFilters.getFilter("project.id");
			if (filters == null || filters.isEmpty()) {
				// Falls back to a project.number filter and looks up its id. If the lookup finds
				// nothing, the cached default stays.
				filters = controlFilters.getFilter("project.number");
				if (filters == null || filters.isEmpty()) {
					// With neither filter set, the result is 0 even when the cache holds a project
					// id.
					return 0L;
				}
				final String projectNum = filters.get(0).toString();
				final QFilter qFilter = new QFilter("number", "=", projectNum);
				final DynamicObject project = QueryServiceHelper.queryOne("bd_project", "id", qFilter.toArray());
				if (project != null) {
					projectIdStr = project.getString("id");
				}
			} else {
				projectIdStr = filters.get(0).toString();
			}
		}
		// The cache is empty when no default project was found, giving 0.
		if (StringUtils.isEmpty(projectIdStr)) {
			return 0;
		}
		return Long.parseLong(projectIdStr);
	}

}
