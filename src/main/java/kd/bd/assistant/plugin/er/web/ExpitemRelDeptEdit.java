/*
 * Lets a user pick organizations from a lazily loaded tree and link them to the expense items
 * passed in as a form parameter, storing the links in t_bd_expitemreldept. On open, the tree gets
 * its root orgs and the first level below the starting org, and visible linked orgs are checked.
 * Unless reldeptnew is "true", the current links also fill the orgrelate grid; linked orgs not yet
 * on the tree wait in the page cache and are checked when their parents are expanded. The add
 * button copies the selected nodes and their eligible descendants into the grid, and save compares
 * the grid with the stored links of the items and all their sub-items. State between events is
 * kept in the page cache as Base64-serialized entries (expitems, rootOrgs, orgs,
 * orgIdSelectedButNotAppendToTree), and rootOrgs and orgs must be cached before any tree level is
 * loaded.
 */
package kd.bd.assistant.plugin.er.web;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.LogUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 编辑费用项目的关联部门
 *
 */
public class ExpitemRelDeptEdit extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeCheckListener {
	
	private static final Log log = LogFactory.getLog(ExpitemRelDeptEdit.class);
	
	/**
	 * Passed as the algorithm key of the DataSet query that walks expense item levels during save.
	 */
	private static final String ALGO = ExpitemRelDeptEdit.class.getName();
	
	/**
	 * Static, so it is shared by every form instance; at most five insert batches run at the same
	 * time.
	 */
	private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool(ExpitemRelDeptEdit.class.getName(), 5);

	/**
	 * Wires the toolbar, the three grid buttons, and both the lazy-load and check events of the
	 * org tree to this plugin.
	 */
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		this.addItemClickListeners(new String[] { "toolbar" });
		this.addClickListeners(new String[] { "btn_add", "btn_del","btn_delall" });
		TreeView orgTree = this.getControl("tree_allorg");
		orgTree.addTreeNodeQueryListener(this);
		orgTree.addTreeNodeCheckListener(this);
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		StringBuilder sb = new StringBuilder();
		long time1 = System.currentTimeMillis(), time2;
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		@SuppressWarnings("unchecked")
		List<Long> expItems = (List<Long>) showParameter.getCustomParam("expitems");
		if(expItems == null) {
			expItems = new ArrayList<>();
		}
		// Save reads the item ids back from this cache entry rather than from the model.
		this.getPageCache().put("expitems", SerializationUtils.serializeToBase64(expItems));
		this.getModel().setValue("expitems", expItems.toArray());
		
		// Without an org parameter, the tree starts at the current org from the request context.
		String org = (String) showParameter.getCustomParam("org");
		if(org == null) {
			long orgId = RequestContext.get().getOrgId();
			org = orgId+"";
		}
		// Each step's elapsed time is appended to sb, which is logged once at the end.
		time2 = System.currentTimeMillis();
		sb.append("afterCreateNewData - 1: ").append(time2-time1).append("\n");
		time1 = time2;
		
		// Must run before appendSubOrgs, whose filter reads the rootOrgs and orgs cache entries
		// written here.
		initAllDeptData(org);
		time2 = System.currentTimeMillis();
		sb.append("afterCreateNewData - 2: ").append(time2-time1).append("\n");
		time1 = time2;
		
		Set<Long> subOrgIdAppended = appendSubOrgs(org);
		time2 = System.currentTimeMillis();
		sb.append("afterCreateNewData - 3: ").append(time2-time1).append("\n");
		time1 = time2;
		
		// Every org linked to any of the items; as a set, an org shared by several items appears
		// once.
		Set<Long> relDeptIds = new HashSet<>(20_000);
		SqlBuilder sqlb = new SqlBuilder();
		sqlb.append("select frelorgid from t_bd_expitemreldept where ");
		sqlb.appendIn("fexpitemid", expItems.toArray());
		DB.query(DBRoute.basedata, sqlb, rh->{
			while(rh.next()) {
				Long orgId = rh.getLong("frelorgid");
				relDeptIds.add(orgId);
			}
			return null;
		});
		time2 = System.currentTimeMillis();
		sb.append("afterCreateNewData - 4: ").append(time2-time1).append("\n");
		time1 = time2;

		// Ids of the roots plus the first level under org, the only nodes that exist on the tree
		// so far.
		HashSet<Long> resSet = new HashSet<>();
		resSet.addAll(subOrgIdAppended);
		resSet.addAll((List<Long>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("rootOrgs")));
		// Only nodes that are already on the tree can be checked, so the linked departments are
		// limited to the roots and the first level just added.
		resSet.retainAll(relDeptIds);
		List<TreeNode> checkNodes = new ArrayList<>(resSet.size());
		for (Long relorgId : resSet) {
			TreeNode treeNode = new TreeNode();
			treeNode.setId(relorgId+"");
			checkNodes.add(treeNode);
		}
		time2 = System.currentTimeMillis();
		sb.append("afterCreateNewData - 5: ").append(time2-time1).append("\n");
		time1 = time2;
		
		TreeView orgTree = this.getControl("tree_allorg");
		String reldeptnew = (String) showParameter.getCustomParam("reldeptnew");
		//覆盖模式下需要勾选树
		if(!"true".equals(reldeptnew)) {
			orgTree.checkNodesWithoutChild(checkNodes);
		}
		time2 = System.currentTimeMillis();
		sb.append("afterCreateNewData - 6: ").append(time2-time1).append("\n");
		time1 = time2;
		
		orgTree.expand(org);
		time2 = System.currentTimeMillis();
		sb.append("afterCreateNewData - 7: ").append(time2-time1).append("\n");
		time1 = time2;
				
		time2 = System.currentTimeMillis();
		sb.append("afterCreateNewData - 8: ").append(time2-time1).append("\n");
		time1 = time2;
				
		//覆盖模式下需要渲染已关联部门列表
		if(!"true".equals(reldeptnew)) {
			// Lists every linked org, including those not yet on the tree; in add mode the grid
			// starts empty.
			List<Object[]> orgInfoLst = queryOrgInfo(relDeptIds);
			//填充关联组织的列表
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// Rows are created between beginInit and endInit, and the grid is redrawn once
			// afterwards.
			model.beginInit();
			TableValueSetter vs = new TableValueSetter();
			int rowIndex = 0;
			for (Object[] orgObj : orgInfoLst) {
				vs.set("orgid", orgObj[0], rowIndex);
				vs.set("orgnumber", orgObj[1], rowIndex);
				vs.set("orgname", orgObj[2], rowIndex);
				rowIndex++;
			}
			model.batchCreateNewEntryRow("orgrelate", vs);
			model.endInit();
			this.getView().updateView("orgrelate");
		}
		time2 = System.currentTimeMillis();
		sb.append("afterCreateNewData - 9: ").append(time2-time1).append("\n");
		time1 = time2;
		
		// What remains are linked orgs with no tree node yet; queryTreeNodeChildren checks them as
		// their parents are expanded. For example, links {A,B,C} with only A visible leave {B,C}
		// here.
		relDeptIds.removeAll(resSet);
		this.getPageCache().put("orgIdSelectedButNotAppendToTree", SerializationUtils.serializeToBase64(relDeptIds));
		time2 = System.currentTimeMillis();
		sb.append("afterCreateNewData - 10: ").append(time2-time1).append("\n");
		time1 = time2;
		log.info(sb.toString());
	}
	
	/**
	 * 查询组织信息
	 */
	private List<Object[]> queryOrgInfo(Set<Long> relDeptIds) {
		// Returns one [id, number, name] array per org, with names in the request's language; the
		// inner join leaves out ids with no name row in that language. An empty set skips the
		// query and yields an empty list.
		List<Object[]> orgInfoLst = new ArrayList<>(20_000);
		if(!relDeptIds.isEmpty()) {
			SqlBuilder sqlb = new SqlBuilder();
			sqlb.append("select t1.fid fid,fnumber,t2.fname fname from t_org_org t1 inner join t_org_org_L t2 on t1.fid=t2.fid where ");
			sqlb.append("t2.flocaleid = ?", RequestContext.get().getLang());
			sqlb.appendIn("and t1.fid", relDeptIds.toArray());
			DB.query(DBRoute.basedata, sqlb, rh->{
				while(rh.next()) {
					orgInfoLst.add(new Object[] {rh.getObject(1),rh.getObject(2), rh.getObject(3)});
				}
				return null;
			});
		}
		return orgInfoLst;
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control source = ((Control) evt.getSource());
		String key = source.getKey();
		// Keys other than the three buttons do nothing.
		switch (key) {
		case "btn_add":
			addToRel();
			break;
		case "btn_del":
			deleteFromRel();
			break;
		case "btn_delall":
			deleteAllFromRel();
			break;
		}

	}

	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "bar_save":
			saveExpItemRelDept();
			break;
		case "bar_cancel":
			this.getView().close();
			break;
		case "bar_refresh":
			this.getView().updateView();
			break;
		}
	}

	/**
	 * 初始化所有组织数据
	 */
	@SuppressWarnings("unchecked")
	private List<Long> initAllDeptData(String orgid) {
		// Treats the starting org plus the orgs from getAdminOrgRelation as roots, adds one top
		// node for each root that bos_org loads, and caches the roots with every subordinate org
		// found for them.
		TreeView orgTree = this.getControl("tree_allorg");
		List<Long> orgList = new ArrayList<>();
		orgList.add(Long.parseLong(orgid));
		List<Long> rootOrgs = OrgUnitServiceHelper.getAdminOrgRelation(orgList, true);
		// The starting org is added to the list so it is always among the roots.
		rootOrgs.add(Long.parseLong(orgid));
		Map<Object, DynamicObject> rootOrgDyms = BusinessDataServiceHelper.loadFromCache(rootOrgs.toArray(),
				"bos_org");
		rootOrgDyms.forEach((id, rootOrgDym) -> {
			TreeNode node = new TreeNode();
			node.setId(id.toString());
			node.setText(rootOrgDym.getLocaleString("name").getLocaleValue());
			orgTree.addNode(node);
		});
		// This list bounds every later tree level and the descendant query in addToRel.
		List<Long> orgs = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, rootOrgs, true);
		this.getPageCache().put("orgs", SerializationUtils.serializeToBase64(orgs));
		this.getPageCache().put("rootOrgs", SerializationUtils.serializeToBase64(rootOrgs));
		
		return orgs;
	}

	/**
	 * 加载组织树形结构
	 * 
	 * @param parentOrgId
	 */
	@SuppressWarnings("unchecked")
	private Set<Long> appendSubOrgs(Object parentOrgId) {
		// Adds the direct children of one org to the tree and returns their ids; the children come
		// from bos_org_structure in view 1 under the common filter, so disabled, frozen, root and
		// out-of-scope orgs are skipped.
		String orgid_string = parentOrgId.toString();
		long orgid_long = Long.parseLong(orgid_string);
		long queryStart = System.currentTimeMillis();
		String selectFields = "org,org.name name,parent,longnumber,isleaf,isctrlunit,view.treetype treetype";
		QFilter parentFilter = new QFilter("parent", "=", orgid_long);
		QFilter orgStructCommonFilter = getOrgStructCommonFilter();
		QFilter viewFilter = new QFilter("view", "=", 1L);
		String sortFields = OrgUnitServiceHelper.getOrgStructureSortFields();
		DynamicObjectCollection orgDyms = QueryServiceHelper.query("bos_org_structure", selectFields,
				new QFilter[] { viewFilter, orgStructCommonFilter, parentFilter }, sortFields);
		// Non-leaf children are candidates for an expand arrow; the second query keeps only those
		// that have at least one child passing the same filters.
		Set<Long> parentOrgIds = orgDyms.stream().filter(v -> !v.getBoolean("isleaf")).map(v -> v.getLong("org"))
				.collect(Collectors.toSet());
		parentFilter = new QFilter("parent", "in", parentOrgIds);
		DynamicObjectCollection parentOrgDyms = QueryServiceHelper.query("bos_org_structure", "parent",
				new QFilter[] { viewFilter, orgStructCommonFilter, parentFilter });
		parentOrgIds = parentOrgDyms.stream().map(v -> v.getLong("parent")).collect(Collectors.toSet());
		long buildStart = System.currentTimeMillis();
		log.info("ExpitemRelDeptEdit >>> 查询用时" + (buildStart - queryStart));

		List<TreeNode> nodes = new ArrayList<>();
		Set<Long> orgIds = new HashSet<>();
		for (DynamicObject orgDym : orgDyms) {
			long id = orgDym.getLong("org");
			String idString = id + "";
			String orgName = orgDym.getString("name");
			String parentId = orgDym.getString("parent");
			TreeNode node = new TreeNode(parentId, idString, orgName);
			// An empty child list marks the node as expandable, so the tree asks for its children
			// later; a department whose sub-departments are all frozen shows as a leaf.
			if (parentOrgIds.contains(id)) {
				node.setChildren(Collections.EMPTY_LIST);
			}
			nodes.add(node);
			orgIds.add(id);
		}
		TreeView orgTree = this.getControl("tree_allorg");
		orgTree.addNodes(nodes);
		long buildEnd = System.currentTimeMillis();
		log.info("构造树所用时间  >>> " + (buildEnd - buildStart));
		return orgIds;
	}

	@SuppressWarnings("unchecked")
	private QFilter getOrgStructCommonFilter() {
		// Keeps enabled, unfrozen orgs from the cached subordinate list and excludes the roots,
		// which are already top nodes of the tree.
		String rootOrgsString = this.getPageCache().get("rootOrgs");
		List<Long> rootOrgs = (List<Long>) SerializationUtils.deSerializeFromBase64(rootOrgsString);
		String orgString = this.getPageCache().get("orgs");
		List<Long> orgs = (List<Long>) SerializationUtils.deSerializeFromBase64(orgString);
		log.info("ExpitemRelDeptEdit>>>" + orgs);
		QFilter orgFilter = new QFilter("org", "in", orgs);
		orgFilter.and(new QFilter("org", "not in", rootOrgs));
		QFilter orgEnableFilter = new QFilter("org.enable", "=", "1");
		QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
		return orgEnableFilter.and(freezeFilter).and(orgFilter);
	}

	@SuppressWarnings("unchecked")
	private SqlBuilder getOrgStructCommonSqlBuilder(Set<Long> orgSelected) {
		// SQL form of the common filter for addToRel, which also drops orgs already in the grid;
		// orgs is a fresh deserialized copy, so removing from it leaves the cache untouched.
		String rootOrgsString = this.getPageCache().get("rootOrgs");
		List<Long> rootOrgs = (List<Long>) SerializationUtils.deSerializeFromBase64(rootOrgsString);
		String orgString = this.getPageCache().get("orgs");
		List<Long> orgs = (List<Long>) SerializationUtils.deSerializeFromBase64(orgString);
		SqlBuilder sqlb = new SqlBuilder();
		orgs.removeAll(rootOrgs);
		orgs.removeAll(orgSelected);
		// If no org is left, the IN clause is omitted and only the enable and freeze conditions
		// remain.
		if (!orgs.isEmpty()) {
			sqlb.appendIn("t1.forgid", orgs.toArray());
		}
		sqlb.append(" and t2.fenable = '1'");
		sqlb.append(" and t1.fisfreeze = '0'");
		return sqlb;
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent event) {
		// Runs when a node is expanded: it loads the children, checks those that are linked but
		// still pending, and removes them from the pending set so they are not checked again.
		Control source = (Control) event.getSource();
		if (StringUtils.equals(source.getKey(), "tree_allorg")) {
			String nodeId = (String) event.getNodeId();
			Set<Long> subOrgIdAppended = appendSubOrgs(nodeId);
			@SuppressWarnings("unchecked")
			Set<Long> orgIdSelectedButNotAppendToTree = (Set<Long>) SerializationUtils.deSerializeFromBase64(
					getPageCache().get("orgIdSelectedButNotAppendToTree"));
			HashSet<Long> resSet = new HashSet<>();
			resSet.addAll(subOrgIdAppended);
			resSet.retainAll(orgIdSelectedButNotAppendToTree);
			List<TreeNode> checkNodes = new ArrayList<>(resSet.size());
			for (Long relorgId : resSet) {
				TreeNode treeNode = new TreeNode();
				treeNode.setId(relorgId+"");
				checkNodes.add(treeNode);
			}
			TreeView orgTree = this.getControl("tree_allorg");
			orgTree.checkNodesWithoutChild(checkNodes);
			orgIdSelectedButNotAppendToTree.removeAll(resSet);
			this.getPageCache().put("orgIdSelectedButNotAppendToTree",
					SerializationUtils.serializeToBase64(orgIdSelectedButNotAppendToTree));
		}
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent event) {
		// Only unchecking a non-leaf node does anything: all its descendants leave the pending
		// set, so expanding the node later does not re-check them.
		Control source = (Control) event.getSource();
		if (StringUtils.equals(source.getKey(), "tree_allorg")) {
			if (event.getChecked()) {
				return;
			}
			String nodeId = (String) event.getNodeId();
			QFilter viewFilter = new QFilter("view", "=", 1L);
			Map<Object, DynamicObject> structMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
					new QFilter[] { viewFilter, new QFilter("org", "=", Long.parseLong(nodeId)) });
			DynamicObject org = structMap.values().iterator().next();
			if(org.getBoolean("isleaf")) {
				return;
			}
			String longNumber = org.getString("longnumber");
			structMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", new QFilter[] { viewFilter,
					new QFilter("longnumber", "like", longNumber + "!%") });
			Set<Long> subOrgIds = structMap.values().stream().map(v -> v.getLong("org_id")).collect(Collectors.toSet());

			@SuppressWarnings("unchecked")
			Set<Long> orgIdSelectedButNotAppendToTree = (Set<Long>) SerializationUtils.deSerializeFromBase64(
					getPageCache().get("orgIdSelectedButNotAppendToTree"));
			orgIdSelectedButNotAppendToTree.removeAll(subOrgIds);
			this.getPageCache().put("orgIdSelectedButNotAppendToTree",
					SerializationUtils.serializeToBase64(orgIdSelectedButNotAppendToTree));
		}
	}

	/**
	 * 添加关联
	 */
	private void addToRel() {
		// Collects the ids of the nodes selected on the tree, adds every eligible descendant of
		// selected parent nodes, drops orgs already in the grid, and appends the rest as rows.
		TreeView allorg = this.getControl("tree_allorg");
		List<Map<String, Object>> selectedNodes = allorg.getTreeState().getSelectedNodes();
		Set<Long> orgids = new HashSet<>();
		selectedNodes.forEach(node -> {
			orgids.add(Long.parseLong(node.get("id").toString()));
		});

		long time1 = System.currentTimeMillis(), time2;
		StringBuilder sb = new StringBuilder();
		
		Set<Long> orgIds_hasChildren = new HashSet<>();
		Set<String> orgIds_parentToExclude = new HashSet<>();
		// A parent node whose own parent is already recorded is skipped, because that ancestor's
		// descendant query covers it: selecting A and its child B queries descendants of A only.
		// Every parent node is recorded, so a grandchild under a skipped B is skipped too; a child
		// listed before its parent is queried as well, and the set absorbs the duplicates.
		for (Map<String, Object> node : selectedNodes) {
			if ((boolean) node.get("isParent")) {
				String id_string = node.get("id").toString();
				if (!orgIds_parentToExclude.contains(node.get("parentid").toString())) {
					orgIds_hasChildren.add(Long.parseLong(id_string));
				}
				orgIds_parentToExclude.add(id_string);
			}
		}
		
		time2 = System.currentTimeMillis();
		sb.append("addToRel-1: ").append(time2-time1).append("\n");
		time1 = time2;

		QFilter viewFilter = new QFilter("view", "=", 1L);
		Map<Object, DynamicObject> structMap = BusinessDataServiceHelper
				.loadFromCache("bos_org_structure", new QFilter[] { viewFilter, new QFilter("org", "in", orgIds_hasChildren) });
		
		time2 = System.currentTimeMillis();
		sb.append("addToRel-2: ").append(time2-time1).append("\n");
		time1 = time2;

		// Builds one OR group of longnumber prefix patterns, one per loaded structure, within view
		// 1.
		SqlBuilder sqlb = new SqlBuilder();
		sqlb.append("select t1.forgid forgid from t_org_structure t1 inner join t_org_org t2 on t1.forgid=t2.fid where ");
		sqlb.append(" FViewID = ? ", 1L);
		sqlb.append(" and (");
		boolean notFirst = false;
		for (DynamicObject struct : structMap.values()) {
			if (!notFirst) {
				sqlb.append(" flongnumber like ? ", struct.getString("longnumber") + "!%");
				notFirst = true;
			} else {
				sqlb.append(" or flongnumber like ? ", struct.getString("longnumber") + "!%");
			}
		}
		sqlb.append(")");
		// With no parent nodes the OR group would be empty, so the descendant query runs only when
		// at least one structure was loaded.
		if (!structMap.isEmpty()) {
			DynamicObjectCollection authedOrgs = this.getModel().getEntryEntity("orgrelate");
			Set<Long> orgSelected = authedOrgs.stream().map(v -> v.getLong("orgid")).collect(Collectors.toSet());
			// Excludes roots and orgs already in the grid, and keeps only enabled, unfrozen orgs
			// within the cached scope.
			sqlb.append(" and ").appendSqlBuilder(getOrgStructCommonSqlBuilder(orgSelected));
			DB.query(DBRoute.basedata, sqlb, rh -> {
				while (rh.next()) {
					orgids.add(rh.getLong(1));
				}
				return null;
			});
		}
		
		time2 = System.currentTimeMillis();
		sb.append("addToRel-4: ").append(time2-time1).append("\n");
		time1 = time2;
		
		time2 = System.currentTimeMillis();
		sb.append("addToRel-5: ").append(time2-time1).append("\n");
		time1 = time2;
		
		// Directly selected nodes bypass the SQL filters, so orgs already in the grid are removed
		// here to avoid duplicate rows.
		DynamicObjectCollection authedOrgs = this.getModel().getEntryEntity("orgrelate");
		authedOrgs.forEach(authedOrg -> orgids.remove(authedOrg.getLong("orgid")));

		fillAuthOrgEntry(orgids);
		time2 = System.currentTimeMillis();
		sb.append("addToRel-7: ").append(time2-time1).append("\n");
		time1 = time2;
		log.info(sb.toString());
	}

	private void deleteFromRel() {
		// Removes the selected grid rows and clears the grid selection; the tree's check state is
		// not changed.
		IDataModel model = this.getModel();
		EntryGrid grid = this.getControl("orgrelate");
		model.deleteEntryRows("orgrelate", grid.getSelectRows());
		grid.clearEntryState();
	}
	
	private void deleteAllFromRel() {
		// Clears every grid row; nothing is written until save.
		IDataModel model = this.getModel();
		model.deleteEntryData("orgrelate");
	}

	@SuppressWarnings("unchecked")
	private void saveExpItemRelDept() {
		// Applies the grid's org set to the items and all their descendant items: new pairs are
		// inserted in batches, and in overwrite mode, orgs no longer in the grid are deleted for
		// all of those items.
		StringBuilder sb = new StringBuilder();
		String expItemString = this.getPageCache().get("expitems");
		List<Long> expItems = (List<Long>) SerializationUtils.deSerializeFromBase64(expItemString);

		Set<Long> relExpItems = new HashSet<>();
		relExpItems.addAll(expItems);
		
		long time1 = System.currentTimeMillis();
		
		//逐级查询下级费用项目
		Set<Long> levelExpItems = new HashSet<>();
		levelExpItems.addAll(relExpItems);
		// Breadth-first walk: each pass replaces levelExpItems with the children of the previous
		// level and stops at a level with none. For example, item 1 with child 2 and grandchild 3
		// takes three queries and yields {1,2,3}.
		while(!levelExpItems.isEmpty()) {
			QFilter[] filters = new QFilter("parent", "in", levelExpItems).toArray();
			try(DataSet ds = QueryServiceHelper.queryDataSet(ALGO, "er_expenseitemedit", "id", filters, null)){
				levelExpItems.clear();
				for (Row row : ds) {
					levelExpItems.add(row.getLong("id"));
				}
				relExpItems.addAll(levelExpItems);
			}
		}
		
		long time2 = System.currentTimeMillis();
		sb.append(String.format("saveExpItemRelDept-1: %sms\n", (time2-time1)));
		time1 = time2;
		
		Map<Long, Set<Long>> oldDataMap = new HashMap<>();
		Set<Long> orgIds_old = new HashSet<>();
		SqlBuilder sqlb = new SqlBuilder();
		sqlb.append("select fexpitemid,frelorgid from t_bd_expitemreldept where ");
		sqlb.appendIn("fexpitemid", relExpItems.toArray());
		// Sorting by item id lets the loop group rows by comparing each id with the previous one.
		sqlb.append("order by fexpitemid asc");
		DB.query(DBRoute.basedata, sqlb, rh->{
			// Starting at 0 makes the first row open a group; each change of item id starts a new
			// set in oldDataMap.
			Long _expId = 0L;
			Set<Long> _orgIds = null;
			while(rh.next()) {
				Long expId = rh.getLong(1);
				Long orgId = rh.getLong(2);
				if(_expId-expId != 0) {
					_orgIds = new HashSet<>();
					oldDataMap.put(expId, _orgIds);
					_expId = expId;
				}
				_orgIds.add(orgId);
				orgIds_old.add(orgId);
			}
			return null;
		});
		
		time2 = System.currentTimeMillis();
		sb.append(String.format("saveExpItemRelDept-2: %sms\n", (time2-time1)));
		time1 = time2;
		
		IDataModel model = this.getModel();
		Set<Long> orgIds = model.getEntryEntity("orgrelate").stream().map(v->v.getLong("orgid")).collect(Collectors.toSet());

		// Leaves the orgs stored for any item but absent from the grid: stored {A,B} and grid
		// {B,C} leave {A}.
		orgIds_old.removeAll(orgIds);
		
		time2 = System.currentTimeMillis();
		sb.append(String.format("saveExpItemRelDept-3: %sms\n", (time2-time1)));
		time1 = time2;

		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String reldeptnew = (String) showParameter.getCustomParam("reldeptnew");
		// 覆盖模式下需要删除已不再关联的部门
		if (!"true".equals(reldeptnew)) {

			sb.append("orgToDelete count = ").append(orgIds_old.size()).append("\n");
			// 从数据库删除
			if (!orgIds_old.isEmpty()) {
				// Deletes pairs for every related item, sub-items included, whose org is in that
				// set.
				QFilter qFilter = new QFilter("expenseitem", "in", relExpItems);
				qFilter.and("relorg", "in", orgIds_old);
				DeleteServiceHelper.delete("bd_expitemreldept", new QFilter[] { qFilter });
			}
		}

		time2 = System.currentTimeMillis();
		sb.append(String.format("saveExpItemRelDept-4: %sms\n", (time2-time1)));
		time1 = time2;

		int totalSize = 0;
		
		Map<Long, Set<Long>> newDataMap = new HashMap<>(relExpItems.size());
		// Per item, only grid orgs not yet stored for it are inserted, so existing pairs are not
		// duplicated: grid {B,C} and stored {B} insert C only.
		for(Object expItemId: relExpItems) {
			if(null == expItemId || StringUtils.isEmpty(expItemId.toString())) {
				continue;
			}
			Long newExpItemId = Long.valueOf(expItemId.toString());
			HashSet<Long> newOrgIds = new HashSet<>(orgIds);
			Set<Long> _orgIds = oldDataMap.get(newExpItemId);
			if(_orgIds != null) {
				newOrgIds.removeAll(_orgIds);
			}
			newDataMap.put(newExpItemId, newOrgIds);
			totalSize += newOrgIds.size();
		}
		sb.append("totalSize = ").append(totalSize).append("\n");
		if(totalSize > 0) {
			RequestContext requestContext = RequestContext.get();
			long currUserId = requestContext.getCurrUserId();
			Date now = new Date();
			
			// Reserves one id per new row; idArrIndex walks the array in row-building order, so
			// totalSize must equal the number of rows built.
			long[] idArr = DB.genLongIds("t_bd_expitemreldept", totalSize);
			int idArrIndex = 0;
			List<Object[]> params = new ArrayList<>();
			for(Map.Entry<Long, Set<Long>> mapEntry: newDataMap.entrySet()) {
				Set<Long> newOrgIds = mapEntry.getValue();
				for(Long orgId: newOrgIds) {
					params.add(new Object[] {idArr[idArrIndex++], mapEntry.getKey(), orgId, currUserId, now});
				}
			}
			
			final int threshold = 5000;
			// Up to 5000 rows are inserted in one batch on this thread; more are split into
			// 5000-row chunks run on the pool. For example, 12000 rows become chunks 0–5000,
			// 5000–10000 and 10000–12000.
			if(totalSize <= threshold) {//5000以内直接保存
				new SaveTask(params).exec();
			}else {//多线程异步保存
				List<Future<int[]>> futureLst = new ArrayList<>(8);
				for (int begin = 0; begin < totalSize;){
					int end = begin + threshold;
					if (end > totalSize){
						end = totalSize;
					}
					// Each task gets a subList view of params plus the request context, so params
					// must stay unchanged until every future finishes, which the wait below
					// ensures.
					futureLst.add(THREAD_POOL.submit(new SaveTask(params.subList(begin, end)), requestContext));
					begin = end;
				}
				
				try {
					// Waits for every chunk; the first failure seen is rethrown as a KDException
					// carrying its message.
					for (Future<int[]> future : futureLst) {
						future.get();
					}
				} catch (Exception e) {
					throw new KDException(e.getMessage());
				}
			}
			time2 = System.currentTimeMillis();
			sb.append(String.format("saveExpItemRelDept-5: %sms\n", (time2-time1)));
			time1 = time2;
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ExpitemRelDeptEdit_0", "bd-assistant-formplugin"));
		}else {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ExpitemRelDeptEdit_0", "bd-assistant-formplugin"));
		}
		
		//修改费用项目的修改人和修改时间
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("er_expenseitemedit", "modifier,modifytime", new QFilter[] { new QFilter("id", "in", relExpItems.toArray()) });
		for (DynamicObject dynamicObject : dynamicObjects) {
			dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
			dynamicObject.set("modifytime", new Date());
		}
		SaveServiceHelper.save(dynamicObjects);
		
		String msg;
		// The log message differs between add mode and overwrite mode.
		if ("true".equals(reldeptnew)) {
			msg = String.format(ResManager.loadKDString("费用项目添加关联部门","ExpitemRelDeptEdit_1", "bd-assistant-formplugin"));
		} else {
			msg = String.format(ResManager.loadKDString("费用项目关联部门覆盖","ExpitemRelDeptEdit_2", "bd-assistant-formplugin"));
		}
		String opName = String.format(ResManager.loadKDString("保存","ExpitemRelDeptEdit_3", "bd-assistant-formplugin"));
		AppLogInfo logInfo = LogUtils.recordLogInfo(msg, RequestContext.get().getOrgId(), opName, this.getView());
		ILogService logService = ServiceFactory.getService(ILogService.class);
		logService.addLog(logInfo);
		
		time2 = System.currentTimeMillis();
		sb.append(String.format("saveExpItemRelDept-6: %sms\n", (time2-time1)));
		time1 = time2;
		log.info(sb.toString());
	}
	
	/**
	 * Inserts one batch of prepared rows with columns id, item id, org id, creator and create
	 * time; exec runs on the caller's thread, and call lets the pool run the same work.
	 */
	public static class SaveTask implements Callable<int[]>{
		private List<Object[]> params;
		
		public SaveTask(List<Object[]> params) {
			this.params = params;
		}
		
		@Override
		public int[] call() throws Exception {
			return exec();
		}
		
		public int[] exec() {
			String sql = "INSERT INTO t_bd_expitemreldept(FId,fexpitemid,frelorgid,fcreatorid,fcreatetime) VALUES (?,?,?,?,?)";
			return DB.executeBatch(DBRoute.basedata, sql, params);
		}
	}

	private void fillAuthOrgEntry(Set<Long> orgids) {
		// Adds one grid row per org that queryOrgInfo finds; ids with no name in the request
		// language get no row.
		List<Object[]> orgLst = queryOrgInfo(orgids);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		TableValueSetter vs = new TableValueSetter();
		int rowIndex = 0;
		model.beginInit();
		for (Object[] orgObj : orgLst) {
			vs.set("orgid", orgObj[0], rowIndex);
			vs.set("orgnumber", orgObj[1], rowIndex);
			vs.set("orgname", orgObj[2], rowIndex);
			rowIndex++;
		}
		model.batchCreateNewEntryRow("orgrelate", vs);
		model.endInit();
		this.getView().updateView("orgrelate");
	}
}
