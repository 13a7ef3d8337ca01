/*
 * Lists scheduled-task configuration records under a tree of business clouds and their apps, and
 * lets the user batch-create, verify, export and open them. loadAllAppNodes builds the tree. Each
 * cloud from the runtime subsystem tree gets a "cloud_" id, and each app node carries the ids of
 * configs whose scheduled job belongs to that app or to apps attached to it. buildTreeListFilter
 * turns the selected node into an id filter from that cached data. So the tree must be rebuilt
 * after configs are added or changed, as the refresh operation and batchAddConfig do.
 * BIZ_CLOUD_IDS, set in preOpenForm, narrows which clouds are requested.
 */
package kd.bd.assistant.plugin.schedule;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.helper.ScheduleConfigHelper;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * kd.bd.assistant.plugin.schedule.ScheduleConfigListPlugin
 * 
 * @Description: 定时任务配置（单据/接口）
 */
public class ScheduleConfigListPlugin extends StandardTreeListPlugin {
	/**
	 * Key in an app node's data map under which its List<Long> of config ids is stored;
	 * buildTreeListFilter reads it back.
	 */
	private static final String CONFIG_IDS = "configIds";
	private static final Integer INITIAL_CAPACITY = 10;
	private static final String BD_SCH_CONFIG = "bd_scheduleconfig";
	private static final String SCHSCHEDULE_ID = "schschedule.id";
	/**
	 * Cloud ids from the comma-separated "bizCloudIds" open parameter, e.g. "c1,c2" becomes
	 * {"c1","c2"}; stays null when the parameter is absent or empty, and is passed as is to
	 * getRuntimeSubsysTree.
	 */
	private String[] BIZ_CLOUD_IDS = null;

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		// Answers an expand from the tree already held in the model, so child nodes come from the
		// data built by loadAllAppNodes rather than a new query.
		TreeNode currentNode = getTreeModel().getRoot().getTreeNode(e.getNodeId().toString(), 3);
		e.setChildNodes(currentNode.getChildren());
	}

	@Override
	public void initializeTree(EventObject e) {
		// Restores the last focused node before the tree root is rebuilt from current data.
		initTree();
		// 获取所有生效的云和应用的树形结构
		getTreeListView().getTreeModel().setRoot(loadAllAppNodes());
	}

	public void treeToolbarClick(EventObject e) {

	}

	public void preOpenForm(PreOpenFormEventArgs e) {
		ListShowParameter parameter = (ListShowParameter) e.getFormShowParameter();
		if (null != parameter) {
			String bizCloudIds = (String) parameter.getCustomParam("bizCloudIds");
			if (StringUtils.isNotEmpty(bizCloudIds)) {
				BIZ_CLOUD_IDS = bizCloudIds.split(",");
			}
		}
	}

	/** 构建树形列表过滤器 */
	@SuppressWarnings("unchecked")
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		// 获取当前会话选中节点
		String nodeId = e.getNodeId().toString();
		// "-1" is the id of the "all" root built in loadAllAppNodes; returning here leaves the
		// list without an id filter.
		if (nodeId.equalsIgnoreCase("-1")) {
			return;
		}
		TreeNode root = getTreeListView().getTreeModel().getRoot();
		TreeNode current = root.getTreeNode(nodeId, 2);

		// 云层级时，读取配置信息
		Map<String, String> nodeData = (Map<String, String>) current.getData();
		// Node types come from the data maps written in getCloudNodes: "cloud" or "app".
		String nodeType = nodeData.get("type");
		QFilter qFilter = null;
		// A cloud node holds no ids itself; its filter is the union of its apps' lists, and apps
		// without configs add nothing.
		if ("cloud".equals(nodeType)) {
			if (current.getChildren() != null && !current.getChildren().isEmpty()) {
				List<Long> configIdList = new ArrayList<>();
				for (TreeNode node : current.getChildren()) {
					Map<String, List<Long>> data = (Map<String, List<Long>>) node.getData();
					List<Long> configIds = data.get(CONFIG_IDS);
					if (configIds != null) {
						configIdList.addAll(configIds);
					}
				}
				// Example: child apps holding [1,2] and [] give the filter id in (1,2).
				qFilter = new QFilter("id", "in", configIdList);
			} else {
				// A cloud with no apps gets an id = -1 filter instead of no filter at all.
				qFilter = new QFilter("id", "=", -1);
			}
		}else if (nodeType.equals("app")) {
			Map<String, List<Long>> data = (Map<String, List<Long>>) current.getData();
			// The list is not null here because getCloudNodes stores an empty list for apps
			// without configs.
			qFilter = new QFilter("id", "in", data.get(CONFIG_IDS));
		}

		// 根据id集合过滤
		e.addQFilter(qFilter);
		e.setCancel(true);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		switch (args.getOperateKey()) {
		case "batchnew":
			if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
				// Opens the scheduled-task list; the rows the user returns come back through
				// closedCallBack under the action id "batchnew".
				ListShowParameter showParameter = ShowFormHelper.createShowListForm("sch_schedule", true);
				showParameter.setShowTitle(true);
				showParameter.setCloseCallBack(new CloseCallBack(this, "batchnew"));
				this.getView().showForm(showParameter);
			}
			break;
		case "refresh":
			// Node data caches config ids, so the tree is rebuilt to pick up records added or
			// removed since it was built.
			getTreeListView().getTreeModel().setRoot(loadAllAppNodes());
			break;
		case "exportksql":
			ListSelectedRowCollection selectedRows = getSelectedRows();
			if (selectedRows != null && !selectedRows.isEmpty()) {
				// Builds the export text for all selected primary keys and offers it as a download
				// through exportFile.
				String ksql = ScheduleConfigHelper.exportKsql(selectedRows.getPrimaryKeyValues());
				exportFile(ksql);
			}
			break;
		case "verifyconfig":
			ListSelectedRowCollection rowsToVerify = getSelectedRows();
			if (rowsToVerify != null && !rowsToVerify.isEmpty()) {
				// 定时任务配置校验
				QFilter qFilter = new QFilter("id", "in", rowsToVerify.getPrimaryKeyValues());
				// Re-runs the list's refresh operation when the helper returns true, which also
				// rebuilds the tree through the "refresh" case.
				if (ScheduleConfigHelper.doExecute(qFilter, Boolean.TRUE)) {
					getView().invokeOperation("refresh");
				}
			}
			break;
		case "queryschedule":
			ListSelectedRowCollection rowsToQuery = getSelectedRows();
			if (rowsToQuery != null && !rowsToQuery.isEmpty()) {
				BillShowParameter param = new BillShowParameter();
				// Only the first selected row is used; its config's linked schedule id decides
				// which schedule opens, read-only in a new main tab, and nothing opens when no
				// config row is found.
				DynamicObject config = QueryServiceHelper.queryOne(BD_SCH_CONFIG, SCHSCHEDULE_ID,
						new QFilter("id", "=", rowsToQuery.get(0).getPrimaryKeyValue()).toArray());
				if (config != null) {
					param.setPkId(config.get(SCHSCHEDULE_ID));
					param.setFormId("sch_schedule");
					param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					param.setBillStatus(BillOperationStatus.VIEW);
					param.setStatus(OperationStatus.VIEW);
					this.getView().showForm(param);
				}
				break;
			}
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		Object returnData = event.getReturnData();
		// 空不处理
		if (returnData == null) {
			return;
		}
		switch (event.getActionId()) {
		case "batchnew":
			// The return data is the selection from the list opened by the "batchnew" case of
			// afterDoOperation.
			batchAddConfig((ListSelectedRowCollection) returnData);
			break;
		default:
			break;
		}
	}

	/**
	 * 批量新增定时任务配置
	 * @param selectedRows
	 */
	private void batchAddConfig(ListSelectedRowCollection selectedRows) {
		// Keys by schedule primary key, cast to String; Collectors.toMap throws
		// IllegalStateException if two rows share a key.
		Map<String, ListSelectedRow> scheduleMap = selectedRows.stream()
				.collect(Collectors.toMap(s -> (String) s.getPrimaryKeyValue(), s -> s));
		
		// 查询已存在配置的定时任务
		QFilter qFilter = new QFilter("schschedule.id", "in", scheduleMap.keySet());
		DynamicObjectCollection configs = QueryServiceHelper.query(BD_SCH_CONFIG, SCHSCHEDULE_ID, qFilter.toArray());
		
		for(DynamicObject config:configs) {
			// Drops schedules that already have a config, so this method never adds a second
			// config for a schedule.
			scheduleMap.remove(config.getString(SCHSCHEDULE_ID));
		}
		// 全部已存在配置时不处理
		if(scheduleMap.isEmpty()) {
			return;
		}
		List<DynamicObject> addConfigs = new ArrayList<>(scheduleMap.size());
		// One timestamp shared by every record in the batch.
		Date curTime = new Date();
		for(Map.Entry<String, ListSelectedRow> entry:scheduleMap.entrySet()) {
			ListSelectedRow selectedRow = entry.getValue();
			// Each new config takes the schedule's number and name, starts with status "A",
			// enabled, of execution type "bill", created by the current user.
			DynamicObject config = BusinessDataServiceHelper.newDynamicObject(BD_SCH_CONFIG);
			config.set("schschedule", selectedRow.getPrimaryKeyValue());
			config.set("number", selectedRow.getNumber());
			config.set("name", selectedRow.getName());
			config.set("status", "A");
			config.set("enable", "1");
			config.set("exetype", "bill");
			config.set("creator",UserServiceHelper.getCurrentUserId());
			config.set("createtime", curTime);
			addConfigs.add(config);			
		}
		// All new configs are saved in one call; the tree is then rebuilt so their ids reach the
		// app nodes and the filter.
		SaveServiceHelper.save(addConfigs.toArray(new DynamicObject[0]));
		getTreeListView().getTreeModel().setRoot(loadAllAppNodes());
		getTreeListView().refreshTreeView();
	}

	private void initTree() {
		// 获取上一次选中的树节点
		TreeView treeView = this.getControl("treeView");
		TreeView.TreeState treeState = treeView.getTreeState();
		// Without a focused node nothing is restored and the list keeps its own tree refresh.
		Map<String, Object> focusNode = treeState.getFocusNode();
		if (focusNode == null) {
			return;
		}
		// Keeps the focused node's id as the "id" open parameter and turns off the list view's
		// tree refresh.
		this.getView().getFormShowParameter().setCustomParam("id", focusNode.get("id"));
		((ListView) getView()).setNeedRefreshTree(false);
	}

	/**
	 * 获取父级云和第一级应用的树形结构
	 * 
	 * @return 云及应用的树形结构
	 */
	@SuppressWarnings("unchecked")
	private TreeNode loadAllAppNodes() {
		TreeNode root = new TreeNode();
		Map<String, String> map = new HashMap<>(1);
		map.put("type", "root");
		// Id "-1" is matched in buildTreeListFilter to skip filtering.
		root.setId("-1");
		root.setData(map);
		root.setText(ResManager.loadKDString("全部", "ScheduleConfigListPlugin_01", "bd-assistant-formplugin"));
		root.setParentid("");
		root.setIsOpened(true);
		List<TreeNode> cloudNodes = getCloudNodes();
		// With no clouds the root keeps no child list.
		if (!cloudNodes.isEmpty()) {
			root.setChildren(cloudNodes);
		}
		return root;
	}

	/**
	 * 将每个应用（父云/应用）主节点ID保存到Data中，用来查询用户任务配置
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<TreeNode> getCloudNodes() {
		// The root's children are the clouds and theirs are the apps; BIZ_CLOUD_IDS narrows which
		// clouds are requested.
		TreeNode root = BizAppServiceHelp.getRuntimeSubsysTree(BIZ_CLOUD_IDS, null, null, "");
		List<TreeNode> clouds = root.getChildren();
		if (clouds == null) {
			return Collections.emptyList();
		}
		Map<String, String> appInfoMap = getAppInfoMap();
		Map<String, List<Long>> configIdMap = getConfigIdMap(appInfoMap);
		// 将任务ID写入到树形结构中
		for (TreeNode cloud : clouds) {
			Map<String, Object> cloudData = new HashMap<>(1);
			cloudData.put("type", "cloud");
			// Cloud ids get a "cloud_" prefix; each app node points at it through parentid.
			String cloudNodeId = "cloud_" + cloud.getId();
			cloud.setId(cloudNodeId);
			cloud.setData(cloudData);
			List<TreeNode> apps = cloud.getChildren();
			if (apps == null) {
				continue;
			}
			for (TreeNode app : apps) {
				Map<String, Object> appData = new HashMap<>(1);
				String appNodeId = app.getId();
				// Empty when the app has no config, so the app node's filter matches no row.
				List<Long> configIds = configIdMap.getOrDefault(appNodeId, new ArrayList<>());
				appData.put("type", "app");
				appData.put(CONFIG_IDS, configIds);
				app.setId(appNodeId);
				app.setParentid(cloudNodeId);
				app.setData(appData);
			}
		}
		return clouds;
	}

	/**
	 * 获取所有应用的信息，对附属应用进行合并
	 * 
	 * @return
	 */
	private Map<String, String> getAppInfoMap() {
		DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
		Map<String, String> appInfoMap = new HashMap<>(allApps.size());
		for (DynamicObject app : allApps) {
			String type = app.getString("type");
			String nodeId = app.getString("id");
			String number = app.getString("number");
			// 主应用直接使用自身ID，附属应用使用主应用ID
			if ("0".equals(type)) {
				// Keys are app numbers; a master app maps to its own id and any other type to its
				// masterid, e.g. an attached app "X" with masterid "M" maps X to M.
				appInfoMap.put(number, nodeId);
			} else {
				String masterId = app.getString("masterid");
				appInfoMap.put(number, masterId);
			}
		}
		return appInfoMap;
	}

	/**
	 * 查询所有定时任务的配置信息
	 * @param appInfoMap
	 * @return
	 */
	private Map<String, List<Long>> getConfigIdMap(Map<String, String> appInfoMap) {
		// 查询所有定时任务配置
		DynamicObjectCollection configs = QueryServiceHelper.query(BD_SCH_CONFIG,
				"id,schschedule.job.id", null);
		// The set removes repeats so each job id appears once in the query filter.
		Set<String> jobIds = configs.stream().map(d -> d.getString("schschedule.job.id")).collect(Collectors.toSet());

		Map<String, List<Long>> configMap = new HashMap<>(configs.size());
		// 获取每个任务的应用ID信息
		QFilter qFilter = new QFilter("id", "in", jobIds);
		DynamicObjectCollection schJobs = QueryServiceHelper.query("sch_job", "id, taskclassname.appid",
				qFilter.toArray());
		// Maps each job id to the app value of its task class.
		Map<String, String> schJobMap = schJobs.stream()
				.collect(Collectors.toMap(b -> b.getString("id"), b -> b.getString("taskclassname.appid")));
		for (DynamicObject config : configs) {
			String jobId = config.getString("schschedule.job.id");
			String appId = schJobMap.get(jobId);
			long id = config.getLong("id");
			// 获取配置附属应用对应的主应用
			String masterId = appInfoMap.get(appId);
			// The job's app value is looked up among app numbers; configs whose job or app is not
			// found are skipped and appear under no app node. Example: config 101 on job J, whose
			// app "X" is attached to master "M", gives M mapped to [101].
			if (masterId == null) {
				continue;
			}
			addToList(configMap, masterId, id);
		}
		return configMap;
	}

	private void addToList(Map<String, List<Long>> configIdMap, String key, Long value) {
		// Creates the list on first use of a key, then appends; repeated values are kept.
		List<Long> list = configIdMap.computeIfAbsent(key, k -> new ArrayList<>(INITIAL_CAPACITY));
		list.add(value);
	}

	/**
	 * 导出文件
	 * 
	 * @param sql sql文本
	 */
	private void exportFile(String sql) {
		InputStream ins = null;
		// File name carries the current local time as a yyyyMMddHHmmss stamp.
		String sqlFileName = String.format("scheduleConfig_%s.sql",
				new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		try {
			ins = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8));
			// Stores the UTF-8 bytes in the temporary file cache and opens the returned URL in the
			// view.
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
			this.getView().openUrl(url);
		} catch (Exception e) {
			throw e;
		} finally {
			// Closes the stream whether or not saving failed; exceptions still reach the caller.
			IOUtils.closeQuietly(ins);
		}
	}
}
