/*
 * Drives a project list page that shows a tree of project kinds beside the project rows, and
 * filters the rows by the chosen kind and by the organisations the user may use. Kind nodes are
 * built by ProjectKindTreeService, then kept as JSON in the page cache so that createNewData,
 * setTreeListView, afterBindData and rebuildProjectKindTree can share them. Page-cache flags carry
 * state between events: the verifying organisation, the show-number choice and a flag asking for a
 * tree rebuild on the next bind. Operation hooks check new and new-sub requests, and drive a
 * pick-and-save flow that assigns a kind to projects with none.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bd.assistant.project.sdk.impl.ProLimitAddOnDetailPlugin;
import kd.bd.assistant.project.sdk.inter.IProLimitAddOnDetailPlugin;
import kd.bd.assistant.projectkind.ProjectKindTreeService;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ProjectListPlugin extends AbstractTreeListPlugin {
	private final static Log logger = LogFactory.getLog(ProjectListPlugin.class);

	private static final String KINDCACHE = "KINDCACHE";
	/**
	 * Page-cache key for the organisation id, stored as a decimal string. createNewData and
	 * filterContainerSearchClick write it; the kind-linking checks read and parse it, so it must
	 * be set before those run.
	 */
	private static final String VERIFY_ORG = "verifyOrg";
	private static final String FORMBILLID = "bd_project";
	private static final String PROJECT_KIND_FORM_ID = "bd_projectkind";
	private static final String KINDID = "kindId";
	private static final String OPERATE_DELETE = "delete";
	private static final String OPERATE_NEW = "new";
	private static final String OPERATE_REFRESH = "refresh";
	private static final String OPERATE_REFPROKIND = "refprokind";
	private static final String ISLEAF = "isleaf";
	private static final String ISSYS = "issys";
	private static final String BD_KIND = "bd_projectkind";
	private static final String DEFAULT_TREE_SEARCH_PANNEL = "flexpanel_treebtn";
	private static final String TREE_VIEW = "treeview";
	/**
	 * Page-cache key for the JSON list of kind tree nodes under the root. Removing it makes
	 * setTreeListView rebuild the list from the service.
	 */
	public static final String PROJECT_KIND_LIST_CACHE_KEY = "PROJECT_KIND_LIST_CACHE_KEY";
	private static final String SEARCH_USE_ORG_ID = "useorg";

	private static final String GROUP = "group";
	private static final String CREATE_ORG = "createorg";
	private static final String NUMBER = "number";
	/**
	 * Page-cache key for the string "true" or "false"; afterBindData rebuilds the tree when it is
	 * "true" and then resets it.
	 */
	private static final String NEED_TO_REBUILD_TREE = "NEED_TO_REBUILD_TREE";
	private static final String OPERATE_PRO_KIND_ORG = "OPERATE_PRO_KIND_ORG";
	private static final String CURRENT_CHECKED_NODE_ID = "CURRENT_CHECHED_NODE_ID";

	private static final String BTN_NEW = "btnnew";
	private static final String BTN_EDIT = "btnedit";
	private static final String BTN_DEL = "btndel";
	/**
	 * Page-cache key and model property name for the show-number flag, which is passed to the
	 * service so nodes are built in one of two shapes.
	 */
	private static final String SHOW_NUMBER_CACHE_KEY = "shownumber";

	/**
	 * One service per plugin instance; createNewData hands it the list's tree filter parameter
	 * before nodes are built.
	 */
	private ProjectKindTreeService projectKindTreeService = new ProjectKindTreeService();

	@Override
	public void initialize() {
		// Calling the base first lets it set up the list before the standard new, edit and delete
		// buttons are hidden.
		super.initialize();
		// 隐藏默认的按钮
		this.getView().setVisible(Boolean.FALSE, BTN_NEW, BTN_EDIT, BTN_DEL);
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
		if (currentCommonFilter != null) {
			// The common filter map must hold a non-empty "FieldName" list here, since its first
			// entry is read without a check.
			String fieldName = currentCommonFilter.get("FieldName").get(0).toString();
			// Only a search on a field whose name starts with "useorg" and has a value changes the
			// tree; other searches go straight to the base handler.
			if (StringUtils.startsWith(fieldName, SEARCH_USE_ORG_ID)
					&& currentCommonFilter.get("Value") != null
					&& !currentCommonFilter.get("Value").isEmpty()) {
				// The first selected value is taken as the organisation, e.g. a value "100" makes
				// 100 the verifying organisation and the kind nodes are rebuilt for organisation
				// 100 alone.
				Long useOrgId = Long.parseLong(currentCommonFilter.get("Value").get(0).toString());
				this.getPageCache().put(VERIFY_ORG, useOrgId.toString());
				Boolean showNumber = Boolean.parseBoolean(this.getPageCache().get(SHOW_NUMBER_CACHE_KEY));
				List<TreeNode> childNode = projectKindTreeService.getChildNode(useOrgId, showNumber);
				this.getView().getPageCache().put(PROJECT_KIND_LIST_CACHE_KEY, SerializationUtils.toJsonString(childNode));
				// The rebuild itself is left to afterBindData, which sees this flag after the list
				// rebinds.
				this.getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.TRUE.toString());
			}
		}
		super.filterContainerSearchClick(args);
	}

	/**
	 * Runs when the page data is created and primes the cache before the tree is first drawn: it
	 * records the default organisation and builds the kind nodes once.
	 */
	public void createNewData(BizDataEventArgs e) {
		// 判断树控件是否存在
		if (getTreeListView() == null)
			return;
		// 获取默认使用组织id
		long orgId = getDefaultOrgId();
		// Storing the default organisation here means the kind-linking checks have an organisation
		// even before any search by use organisation.
		this.getPageCache().put(VERIFY_ORG, String.valueOf(orgId));
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		if (formShowParameter instanceof ListShowParameter) {
			projectKindTreeService.setTreeFilterParameter(
					((ListShowParameter) formShowParameter).getTreeFilterParameter());
		}
		// 根据数据获取id，number树两种结构
		Boolean showNumber = Boolean.parseBoolean(this.getPageCache().get(SHOW_NUMBER_CACHE_KEY));
		// The "ParentF7" custom parameter, when true, switches the tree to the kinds of every
		// organisation the user holds rights on rather than a single organisation; any non-Boolean
		// value would fail the cast.
		Object parentF7Custom = this.getView().getFormShowParameter().getCustomParam("ParentF7");
		boolean isParentF7 = false;
		if (parentF7Custom != null) {
			isParentF7 = (boolean) parentF7Custom;
		}
		List<TreeNode> childNode;

		if (isParentF7) {
			List<Long> permOrgList = getAllPermOrgsByPermItem("15",
					String.valueOf(RequestContext.get().getCurrUserId()),
					this.getView().getFormShowParameter().getAppId(), BD_KIND, "47150e89000000ac");
			childNode = projectKindTreeService.getChildNodeByOrgList(permOrgList, showNumber);
		} else {
			childNode = projectKindTreeService.getChildNode(orgId, showNumber);
		}
		// Later events read this cached JSON instead of querying again.
		this.getView().getPageCache().put(PROJECT_KIND_LIST_CACHE_KEY, SerializationUtils.toJsonString(childNode));
	}

	@Override
	public void afterBindData(EventObject e) {
		// 判断树控件是否存在
		if (getTreeListView() == null)
			return;

		Object source = e.getSource();
		// A missing flag parses as false, so the tree is rebuilt only on a ListView source or
		// after a flag set to "true".
		boolean needToRebuildTree = Boolean.parseBoolean(this.getPageCache().get(NEED_TO_REBUILD_TREE));
		if (source instanceof ListView || needToRebuildTree) {
			rebuildProjectKindTree(getTreeListView(), rebuildProjectKindTreeRoot());
			// Clearing the flag keeps later binds from rebuilding the tree again until an
			// operation or search sets it.
			this.getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.FALSE.toString());
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();

		String operateKey = formOperate.getOperateKey();
		// Set before every operation, not just the ones handled below, so the next afterBindData
		// redraws the tree.
		this.getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.TRUE.toString());
		if (OPERATE_NEW.equals(operateKey)) {
			ListView view = (ListView) this.getView();
			ListSelectedRowCollection selectedRows = view.getSelectedRows();
			// 选中了行时不做校验
			if (selectedRows != null && selectedRows.size() > 0) {
				return;
			}

			Object currentNodeId = this.getTreeModel().getCurrentNodeId();

			String id = this.getTreeModel().getRoot().getId();

			ProLimitAddOnDetailPlugin proLimitAddOnDetailPlugin = new ProLimitAddOnDetailPlugin();
			// An extension registered for the interface may replace the default answer; with no
			// result the rule stays on.
			PluginProxy<IProLimitAddOnDetailPlugin> pluginProxy = PluginProxy.create(proLimitAddOnDetailPlugin,
					IProLimitAddOnDetailPlugin.class, "kd.bd.assistant.project.sdk.inter.IProLimitAddOnDetailPlugin",
					null);
			List<Boolean> booleans = pluginProxy.callReplaceIfPresent(pro -> pro.limitOnlyAddOnDetail());
			boolean onlyAddOnDetail = true;
			if (booleans.size() > 0) {
				onlyAddOnDetail = booleans.get(0);
			}

			// The virtual root is exempt; for any other node the id is parsed as a long, so kind
			// node ids must be numeric.
			if (!id.equals(currentNodeId) && onlyAddOnDetail)// 判断非虚拟根节点
			{
				// The query matches only when the current node is a leaf kind, e.g. node 1001 with
				// isleaf '1' yields one row and the new operation goes ahead, while a parent kind
				// yields none and the operation is cancelled.
				QFilter queryFilter = new QFilter(ISLEAF, QCP.equals, '1');
				queryFilter.and(new QFilter("id", QCP.equals, Long.valueOf(currentNodeId.toString())));
				DynamicObject[] kinds = BusinessDataServiceHelper.load(BD_KIND, "id,name,number",
						new QFilter[] { queryFilter });

				// 所选分类须为叶子节点
				if (kinds == null || kinds.length <= 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择是叶子节点的项目分类。", "ProjectListPlugin_0", "bd-assistant-formplugin"));
					args.setCancel(true);
				}
			}
		} else if (StringUtils.equals(operateKey, OPERATE_REFPROKIND)) {
			beforeDoRefProKind(args);

		} else if (StringUtils.equals(operateKey, "newsub")) {
			// Only bill rows are counted, so a new sub-project must start from exactly one
			// selected project; zero rows is not blocked here.
			ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows()
					.getBillListSelectedRowCollection();

			if (selectedRows.size() > 1) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择单个项目。", "ProjectListPlugin_6",
								"bd-assistant-formplugin"));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();

		String operateKey = formOperate.getOperateKey();
		OperationResult operationResult = args.getOperationResult();

		if (operationResult != null && operationResult.isSuccess()) {
			// The sub-project form opens only after the operation reports success, reusing the
			// single row allowed by beforeDoOperation.
			if (StringUtils.equals(operateKey, "newsub")) {
				addSubProject();
			}

		}
	}

	/**
	 * Opens a new project page in a main tab, passing the selected project's key as "parentProId";
	 * it does nothing unless exactly one bill row is selected.
	 */
	private void addSubProject() {
		ListView view = (ListView) this.getView();
		ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows()
				.getBillListSelectedRowCollection();
		if (selectedRows.size() == 1) {
			Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
			// 为新增项目页面设置参数
			BaseShowParameter parameter = new BaseShowParameter();
			parameter.setFormId(FORMBILLID);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.setCustomParam("parentProId", primaryKeyValue);
			this.getView().showForm(parameter);
		}

	}

	/**
	 * Checks each selected project and opens a kind picker when at least one of them may take a
	 * kind; the picker's result comes back through closedCallBack.
	 */
	private void beforeDoRefProKind(BeforeDoOperationEventArgs args) {

		ListSelectedRowCollection selectedRows = args.getListSelectedData();

		Object[] projectIdArray = selectedRows.stream().map(selectRow -> selectRow.getPrimaryKeyValue()).toArray();
		DynamicObject[] projectArray = BusinessDataServiceHelper.load(projectIdArray,
				EntityMetadataCache.getDataEntityType(FORMBILLID));

		// Counts projects passing both checks; a project can fail both and then shows two tips but
		// still counts once as failing.
		int canRefProKindCount = 0;

		for (DynamicObject project : projectArray) {
			String number = project.getString(NUMBER);
			boolean canRefProKind = true;

			// 1.项目分类为空的数据才能关联项目分类
			if (project.getDynamicObject(GROUP) != null) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"%s：项目分类为空的数据才能关联项目分类。", "ProjectListPlugin_1", 
						"bd-assistant-formplugin", number));
				canRefProKind = false;
			}

			// 2.“使用组织”与“创建组织”相同时才能关联项目分类。
			Long filterOrgId = Long.parseLong(this.getPageCache().get(VERIFY_ORG));
			// The create organisation must be present on every loaded project, since its key is
			// read without a null check.
			if (!filterOrgId.equals(project.getDynamicObject(CREATE_ORG).getPkValue())) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"%s：“使用组织”与“创建组织”相同时才能关联项目分类。", "ProjectListPlugin_2",
						"bd-assistant-formplugin", number));
				canRefProKind = false;

			}

			if (canRefProKind) {
				canRefProKindCount++;
			}
		}

		// If every selected project fails, no picker opens and the user sees only the tips.
		if (canRefProKindCount > 0) {

			ListShowParameter parameter = ShowFormHelper.createShowListForm(PROJECT_KIND_FORM_ID, false);

			// The action id matches OPERATE_REFPROKIND so closedCallBack can route the picked rows
			// back.
			CloseCallBack callBack = new CloseCallBack(this, OPERATE_REFPROKIND);

			parameter.setCloseCallBack(callBack);

			// The organisation for the picker comes from the list's "useorg.id" filter when one is
			// set, else from the current request organisation.
			List<Object> useOrgIdList = this.getControlFilters().getFilter("useorg.id");

			long orgId;
			if (useOrgIdList != null && !useOrgIdList.isEmpty()) {
				orgId = Long.parseLong(useOrgIdList.get(0).toString());
			} else {
				orgId = RequestContext.get().getOrgId();
			}

			// The same control-strategy filter limits both the picker tree and its list, so only
			// kinds enabled for that organisation appear.
			QFilter ctrlStrategyFilter = BaseDataServiceHelper.getBaseDataIdInFilter(PROJECT_KIND_FORM_ID, orgId);

			// 只显示策略上设置为所选组织启用的基础资料
			List<QFilter> treeFilterList = new ArrayList<>(1);
			treeFilterList.add(ctrlStrategyFilter);

			parameter.getTreeFilterParameter().setQFilters(treeFilterList);

			// The picker list also requires status "C" and leaf kinds, so a project can only be
			// linked to a leaf.
			QFilter statusFilter = new QFilter("status", QCP.equals, "C");
			List<QFilter> listFilterList = new ArrayList<>(1);
			listFilterList.add(statusFilter);

			QFilter leafFilter = new QFilter(ISLEAF, QCP.equals, true);
			listFilterList.add(leafFilter);

			listFilterList.add(ctrlStrategyFilter);

			parameter.getListFilterParameter().setQFilters(listFilterList);

			this.getView().showForm(parameter);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

		String actionId = event.getActionId();

		// The picker may close with no return data, in which case nothing is saved.
		if (actionId.equals(OPERATE_REFPROKIND) && event.getReturnData() != null) {
			refProKindCloseBack((ListSelectedRowCollection) event.getReturnData());
		}
	}

	/**
	 * Writes the first chosen kind onto the selected projects that pass the checks of
	 * beforeDoRefProKind, then refreshes the list.
	 */
	private void refProKindCloseBack(ListSelectedRowCollection collection) {
		// The checks mirror beforeDoRefProKind, but they run again on freshly loaded projects, so
		// a project that failed them is loaded and saved unchanged.
		if (!collection.isEmpty()) {
			ListSelectedRowCollection selectedRows = getSelectedRows();
			Object[] projectIdArray = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
			DynamicObject[] projectArray = BusinessDataServiceHelper.load(projectIdArray,
					EntityMetadataCache.getDataEntityType(FORMBILLID));

			Long filterOrgId = Long.parseLong(this.getPageCache().get(VERIFY_ORG));
			for (DynamicObject project : projectArray) {
				if (project.getDynamicObject(GROUP) == null
						&& filterOrgId.equals(project.getDynamicObject(CREATE_ORG).getPkValue())) {
					// Only the first picked kind is used, e.g. picking kinds 7 and 9 assigns 7 to
					// every eligible project.
					project.set(GROUP, collection.get(0).getPrimaryKeyValue());
				}
			}

			// All loaded projects are saved in one call; the refresh then reloads the list so new
			// kinds show.
			SaveServiceHelper.update(projectArray);

			this.getView().invokeOperation(OPERATE_REFRESH);
			
		}
	}

	@Override
	public void setTreeListView(ITreeListView treeListView) {
		// The nested checks make this act only when a tree view with a root that holds a child
		// list is already set; each level could be null.
		if (this.treeListView != null) {
			if (this.treeListView.getTreeModel() != null) {
				if (this.treeListView.getTreeModel().getRoot() != null) {
					if (this.treeListView.getTreeModel().getRoot().getChildren() != null) {
						this.treeListView.getTreeModel().getRoot().getChildren().clear();

						List<TreeNode> childrenNodes;
						String projectKinds = this.getPageCache().get(PROJECT_KIND_LIST_CACHE_KEY);
						// With no cached JSON, the nodes are built here and cached, using the same
						// organisation and ParentF7 rules as createNewData.
						if (StringUtils.isBlank(projectKinds)) {
							long orgId = getDefaultOrgId();
							String showNumberStr = this.getPageCache().get(SHOW_NUMBER_CACHE_KEY);
							Boolean showNumber;
							if (StringUtils.isNotBlank(showNumberStr)) {
								showNumber = Boolean.parseBoolean(showNumberStr);
							} else {

								// When the show-number choice was never cached, the property's
								// default value is taken and cached so later builds agree with it.
								BooleanProp prop = (BooleanProp) this.getModel().getProperty(SHOW_NUMBER_CACHE_KEY);
								showNumber = (Boolean) prop.getDefValue();
								this.getPageCache().put(SHOW_NUMBER_CACHE_KEY, showNumber.toString());
							}

							Object parentF7Custom = this.getView().getFormShowParameter().getCustomParam("ParentF7");
							boolean isParentF7 = false;
							if (parentF7Custom != null) {
								isParentF7 = (boolean) parentF7Custom;
							}
							if (isParentF7) {
								// 部分查看
								List<Long> permOrgList = getAllPermOrgsByPermItem("15",
										String.valueOf(RequestContext.get().getCurrUserId()),
										this.getView().getFormShowParameter().getAppId(),
										BD_KIND, "47150e89000000ac");
								childrenNodes = projectKindTreeService.getChildNodeByOrgList(permOrgList, showNumber);
							} else {
								childrenNodes = projectKindTreeService.getChildNode(orgId, showNumber);
							}

							this.getView().getPageCache().put(PROJECT_KIND_LIST_CACHE_KEY,
									SerializationUtils.toJsonString(childrenNodes));
						} else {
							// Cached nodes are reused as is, so dropping the cache key is the only
							// way to force new ones.
							childrenNodes = SerializationUtils.fromJsonStringToList(
									this.getPageCache().get(PROJECT_KIND_LIST_CACHE_KEY), TreeNode.class);
						}

						// The nodes go under the root of the view passed in, before the base
						// setter stores that view.
						treeListView.getTreeModel().getRoot().getChildren().addAll(childrenNodes);
						super.setTreeListView(treeListView);
						return;
					}
				}
			}
		}
	}

	/**
	 * Guards list-driven add-new forms: several selected rows cancel the add, and none selected
	 * passes the current tree node as default kind.
	 */
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		ListView view = (ListView) this.getView();
		// 新增
		OperationStatus status = e.getParameter().getStatus();
		if (status.equals(OperationStatus.ADDNEW)) {

			ListSelectedRowCollection selectedRows = view.getSelectedRows();
			if (selectedRows != null && selectedRows.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("不能选中多行新增。", "ProjectListPlugin_3", "bd-assistant-formplugin"));
				e.setCancel(true);
				return;
			}
			// 未选中任何行 新增 需要设置默认值
			if (selectedRows == null || selectedRows.size() == 0) {
				// The current node may be the virtual root, whose fixed id is passed as well when
				// nothing else is selected.
				Object currentNodeId = getTreeModel().getCurrentNodeId();
				if (currentNodeId != null) {
					e.getParameter().setCustomParam("projectKindId", currentNodeId);
				}
			}
		}

	}

	/**
	 * 设置只显示对当前用户有效的基础资料
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		if (getTreeListView() != null) {

			// The current node id must be set when a tree view exists, since its string form is
			// compared below.
			Object treeNodeId = getTreeModel().getCurrentNodeId();

			// The fixed id here must match rebuildProjectKindTreeRoot; it separates the virtual
			// root branch from the single-kind branch.
			if (!("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(treeNodeId.toString()))) {
				DynamicObject projectKind = BusinessDataServiceHelper.loadSingle(treeNodeId, BD_KIND);

				// A node id that loads no kind adds no filters at all.
				if (projectKind != null) {
					logger.info("setFilter: projectKind treeeNode ID {}", treeNodeId);
					logger.info("before setFilter e.getQFilters()：{} ", e.getQFilters());

					// 获取所有对当前用户分配有效的基础资料 QFilter
					List<Object> useOrgIdList = this.getControlFilters().getFilter(SEARCH_USE_ORG_ID + ".id");

					List<Long> orgIdList = new ArrayList<>();
					if (useOrgIdList != null && !useOrgIdList.isEmpty()) {

						// Each value of the "useorg.id" control filter is parsed as a long;
						// without one, the organisations come from the ParentF7 rule.
						orgIdList = useOrgIdList.stream().map((o) -> {
							return Long.parseLong(o.toString());
						}).collect(Collectors.toList());

					} else {

						Object parentF7Custom = this.getView().getFormShowParameter().getCustomParam("ParentF7");
						boolean isParentF7 = false;
						if (parentF7Custom != null) {
							isParentF7 = (boolean) parentF7Custom;
						}
						if (isParentF7) {
							// 父F7 部分查看
							List<Long> permOrgList = getAllPermOrgsByPermItem("15",
									String.valueOf(RequestContext.get().getCurrUserId()),
									this.getView().getFormShowParameter().getAppId(),
									BD_KIND, "47150e89000000ac");
							orgIdList.addAll(permOrgList);
						} else {
							orgIdList.add(getDefaultOrgId());
						}

					}
					// The false flag is passed through as is; the resulting kinds are those
					// visible to the chosen organisations.
					QFilter ctrlStrategyFilter = BaseDataServiceHelper.getBaseDataFilter(BD_KIND, orgIdList, false);

					DynamicObjectCollection kindList = QueryServiceHelper.query(BD_KIND, "id",
							new QFilter[] { ctrlStrategyFilter });

					Set<Long> kindIdList = kindList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());

					// 没有授权项目分类，不显示分配了项目分类的项目
					if (kindIdList.add(projectKind.getLong("id"))) {
						QFilter kindIdFilter = new QFilter("1", QCP.not_equals, 1);
						if (e.getQFilters() != null && !e.getQFilters().isEmpty()) {
							for (final QFilter filter : e.getQFilters()) {
								if (GROUP.equals(filter.getProperty())) {
									filter.and(kindIdFilter);
								}
							}
						}
					} else {
						// 授权有项目分类，项目分类上的项目也可选
						QFilter kindIdFilter = new QFilter(GROUP, QCP.equals, projectKind.getLong("id"));
						if (e.getQFilters() != null && !e.getQFilters().isEmpty()) {
							for (final QFilter filter : e.getQFilters()) {
								if (GROUP.equals(filter.getProperty())) {
									filter.or(kindIdFilter);
								}
							}

						}
					}

					Object parentF7Custom = this.getView().getFormShowParameter().getCustomParam("ParentF7");
					boolean isParentF7 = false;
					if (parentF7Custom != null) {
						isParentF7 = (boolean) parentF7Custom;
					}
					// A data rule is added either way; the ParentF7 form uses only the user, the
					// other form also passes the organisation list.
					if (isParentF7) {
						QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(UserServiceHelper.getCurrentUserId(),
								"basedata", FORMBILLID, "47150e89000000ac");
						e.getQFilters().add(dataRuleFilter);
					} else {
						QFilter dataRuleFilter = ServiceFactory.getService(PermissionService.class)
								.getDataRuleWithoutDim(RequestContext.get().getCurrUserId(), "basedata", FORMBILLID,
										"47150e89000000ac", orgIdList);
						e.getQFilters().add(dataRuleFilter);
					}

					logger.info("afer setfilter e.getQFilters()：{} ", e.getQFilters());

				}
			} else {
				// 如点中虚拟根节点，删除bd_project已有分类filter
				CopyOnWriteArrayList<QFilter> qFilterList = new CopyOnWriteArrayList<>(e.getQFilters());
				if (e.getQFilters() != null && !e.getQFilters().isEmpty()) {
					for (final QFilter filter : qFilterList) {
						if (GROUP.equals(filter.getProperty())) {
							qFilterList.remove(filter);
						}
					}

				}
				// 确定参与过滤的使用组织
				List<Object> useOrgIdList = this.getControlFilters().getFilter(SEARCH_USE_ORG_ID + ".id");
				List<Long> orgIdList = new ArrayList<>();

				// isParentF7 only becomes true when no use-organisation filter is set; a set
				// filter always leads to the plain branch below.
				boolean isParentF7 = false;
				// Permitted organisations are fetched before the branch, because the ParentF7 case
				// below needs them both for the organisation list and for the project filter.
				List<Long> permOrgList = getAllPermOrgsByPermItem("15",
						String.valueOf(RequestContext.get().getCurrUserId()),
						this.getView().getFormShowParameter().getAppId(),
						BD_KIND, "47150e89000000ac");

				if (useOrgIdList != null && !useOrgIdList.isEmpty()) {
					orgIdList = useOrgIdList.stream().map((o) -> {
						return Long.parseLong(o.toString());
					}).collect(Collectors.toList());

				} else {

					Object parentF7Custom = this.getView().getFormShowParameter().getCustomParam("ParentF7");
					if (parentF7Custom != null) {
						isParentF7 = (boolean) parentF7Custom;
					}
					if (isParentF7) {

						orgIdList.addAll(permOrgList);
					} else {
						orgIdList.add(getDefaultOrgId());
					}
				}

				// 按所选使用组织可用的项目分类过滤
				QFilter ctrlStrategyFilter = BaseDataServiceHelper.getBaseDataFilter(BD_KIND, orgIdList, false);

				DynamicObjectCollection kindList = QueryServiceHelper.query(BD_KIND, "id",
						new QFilter[] { ctrlStrategyFilter });
				Set<Long> kindIdList = kindList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
				if (isParentF7) {
					// Under ParentF7 a project shows when its kind is visible, or when it has no
					// kind (group 0) and is itself available to one of the permitted
					// organisations.
					QFilter kindFilter = new QFilter(GROUP, QCP.in, kindIdList);
					QFilter orgNotKindFilter = new QFilter(GROUP, QCP.equals, 0L);
					QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(FORMBILLID, permOrgList, false);
					orgNotKindFilter = orgNotKindFilter.and(baseDataFilter);
					qFilterList.add(kindFilter.or(orgNotKindFilter));
					QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(UserServiceHelper.getCurrentUserId(),
							"basedata", FORMBILLID, "47150e89000000ac");
					qFilterList.add(dataRuleFilter);
				} else {
					// Adding 0 lets projects without a kind pass the kind filter, e.g. visible
					// kinds {3, 5} become {0, 3, 5}.
					kindIdList.add(0L);
					QFilter kindFilter = new QFilter(GROUP, QCP.in, kindIdList);
					qFilterList.add(kindFilter);
					QFilter dataRuleFilter = ServiceFactory.getService(PermissionService.class)
							.getDataRuleWithoutDim(RequestContext.get().getCurrUserId(), "basedata", FORMBILLID,
									"47150e89000000ac", orgIdList);
					qFilterList.add(dataRuleFilter);
				}

				// The built list replaces the event's filters in place, so group filters removed
				// from the copy are dropped from the query.
				if (e.getQFilters() != null) {
					e.getQFilters().clear();
					e.getQFilters().addAll(qFilterList);
				}
				logger.info("after setfilter on tree e.getQFilters()：{} ", e.getQFilters());
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);

		String name = e.getProperty().getName();

		// The first change entry is read for every property, before the name is checked.
		Object newValue = e.getChangeSet()[0].getNewValue();

		// 是否显示编码
		if (StringUtils.equals(SHOW_NUMBER_CACHE_KEY, name)) {
			// The value is cached as "true" or "false", and the kind cache is dropped so the next
			// tree build uses the new shape.
			this.getPageCache().put(SHOW_NUMBER_CACHE_KEY, ((boolean) newValue) + "");
			this.getPageCache().remove(PROJECT_KIND_LIST_CACHE_KEY);
			getTreeListView().focusRootNode();
			getTreeListView().refreshTreeView();
		}
	}

	/**
	 * 构建整颗树的根
	 */
	protected TreeNode rebuildProjectKindTreeRoot() {
		TreeNode root = new TreeNode();
		root.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
		root.setText(
				ResManager.loadKDString("全部", "ProjectListPlugin_5", "bd-assistant-formplugin"));
		return root;
	}

	/**
	 * 构建树
	 * 
	 * @param treeListView 树形控件
	 * @param root         根节点
	 * @return 树形控件
	 */
	protected ITreeListView rebuildProjectKindTree(ITreeListView treeListView, TreeNode root) {
		// Clears the view and adds the root first; children come from the cached JSON, so the
		// cache must hold the node list when this runs.
		treeListView.getTreeView().deleteAllNodes();
		// 重新设置
		treeListView.getTreeView().addNode(root);

		List<TreeNode> childrenNodes = SerializationUtils
				.fromJsonStringToList(this.getPageCache().get(PROJECT_KIND_LIST_CACHE_KEY), TreeNode.class);
		// An empty node list leaves the root without children, but it is still marked open.
		if (!childrenNodes.isEmpty()) {
			root.setChildren(childrenNodes);
		}
		root.setIsOpened(true);
		return treeListView;
	}

	/**
	 * 获得缓存中保存的默认的使用组织
	 */
	private long getDefaultOrgId() {
		long orgId = 0;
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		if (formShowParameter instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
			// 从用户手动选择的参数
			orgId = listShowParameter.getUseOrgId();
		}

		if (orgId == 0) {
			String createOrgCache = this.getPageCache().get("createOrg");
			// A blank or zero cached value falls back to the request organisation, so the result
			// is zero only if that is zero too.
			if(StringUtils.isBlank(createOrgCache)||Long.parseLong(createOrgCache)==0) {
				// 如果手动选择的使用组织不存在，默认使用当前组织
				orgId = RequestContext.get().getOrgId();
			}else {
				orgId = Long.parseLong(createOrgCache);
			}
					
		}
		return orgId;
	}

	/**
	 * 获取有权限的组织主键列表
	 */
	private List<Long> getAllPermOrgsByPermItem(String orgViewType, String userId, String appId, String entityNum,
			String permItemId) {
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
				Long.parseLong(userId),
				orgViewType, appId,	entityNum, permItemId);
		// With rights on all organisations, the list is the root organisation and its
		// subordinates, fetched with view type "15" and the flag true; otherwise the service's own
		// list is returned.
		if (result.hasAllOrgPerm()) {
			List<Long> orgList = new ArrayList<>(10);
			orgList.add(Long.valueOf(OrgUnitServiceHelper.getRootOrgId()));
			return OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgList, true);
		}
		return result.getHasPermOrgs();
	}

}
