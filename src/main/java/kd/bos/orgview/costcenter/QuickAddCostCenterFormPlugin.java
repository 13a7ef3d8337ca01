/*
 * Builds cost centers from administrative organizations on a two-tree form. The left tree lazily
 * shows the organization structure of view "01", and the right tree lazily shows existing cost
 * centers. The user checks organizations on the left and one cost center on the right, then
 * presses an add button to stage new child nodes; pressing delete stages removals, and re-adding a
 * removed center under a different parent stages a move. Staged additions, moves and removals live
 * as JSON maps in the page cache, next to a serialized copy of each tree's loaded root node, and
 * every handler reads, changes and writes back these copies. The "saveview" operation turns the
 * three staging maps into database writes inside one transaction: it disables removed centers,
 * creates new centers with their source rows and re-parents moved ones, and a successful save
 * clears the staging maps.
 */
package kd.bos.orgview.costcenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.service.common.OrgManagerUtils;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Keeps no instance fields. All state shared between events is held in the page cache under the
 * keys declared below, so each handler deserializes the tree it needs, changes its copy and writes
 * it back before returning.
 */
public class QuickAddCostCenterFormPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener,
 TreeNodeCheckListener, SearchEnterListener {

    /**
     * Used only when the save transaction throws, to record the cancel message together with the
     * exception.
     */
    private static final Log log = LogFactory.getLog(QuickAddCostCenterFormPlugin.class);

    /**
     * Control key of the left tree, which lists organization structure nodes; its node ids are
     * organization ids, not structure row ids.
     */
    public static final String AP_BIZ_UNIT_TREE = "bizunittree";
    /**
     * Control key of the right tree, which lists cost centers. Before a save it also holds staged
     * nodes whose ids are organization ids; after a save those are replaced by nodes keyed by the
     * new cost center ids.
     */
    public static final String AP_BIZ_VIEW_TREE = "bizviewtree";

    public static final String LASTTIME_CLICK_NODE = "lasttime_click_node";

    /**
     * Page-cache key for the JSON of the left tree's root TreeNode; getRootNodeFromCache and
     * updateRootNodeCache select it when the schema id equals getLeftTreeViewSchema().
     */
    public static final String CACHE_ORG_UNIT_TREE_ROOTNODE = "CACHE_ORG_UNIT_TREE_ROOTNODE";
    /**
     * Written by the query methods when a subtree query starts from a node whose long number has
     * no '!'. orgUnitTreeNodeCheck only tests whether the key is present, which lets the root,
     * whose parent id is blank, count as already opened.
     */
    public static final String CACHE_ORG_UNIT_TREE_ROOTNODE_CHECKED = "CACHE_ORG_UNIT_TREE_ROOTNODE_CHECKED";
    /**
     * Page-cache key for the JSON of the right tree's root TreeNode, selected for any schema id
     * other than the left one; its presence also decides which hint isAddAble shows when no parent
     * is checked.
     */
    public static final String CACHE_ORG_VIEW_TREE_ROOTNODE = "CACHE_ORG_VIEW_TREE_ROOTNODE";
    /**
     * Right-tree counterpart of the checked flag, read by orgViewTreeNodeCheck; clearCache removes
     * it after a successful save.
     */
    public static final String CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED = "CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED";
    /**
     * JSON map of staged additions: organization id to {parentid, text}. The parentid is a
     * right-tree node id or, for step adds, the id of another staged organization.
     */
    public static final String KEY_ADDNODE = "_addNode_";
    /**
     * JSON map of staged moves: id of a node that was removed and then re-added under a different
     * parent, to {parentid, text}.
     */
    public static final String KEY_UPDATENODE = "_updateNode_";
    /**
     * JSON map of staged removals: node id to {id, parentid, text, longnumber}; disableCostCenter
     * disables these centers on save instead of deleting them.
     */
    public static final String KEY_DELETENODE = "_deleteNode_";
    /**
     * Model property that makes checking a left-tree node also check its whole subtree.
     */
    public static final String IS_CHECK_UNIT_CHILD = "ischeckunitchild";
    public static final String IS_CHECK_VIEW_CHILD = "ischeckviewchild";

    /**
     * Entity queried for the right tree and written when saving.
     */
    public static final String ENTITY_COST_CENTER = "bos_costcenter";
    /**
     * Entity holding one source row per new cost center, linking it to the organization it was
     * made from.
     */
    public static final String ENTITY_COST_CENTER_SOURCE = "bos_costcentersource";
    /**
     * Written as sourcetype on every source row created in addCostCenter; the inline comment there
     * labels it the administrative-organization source type.
     */
    public static final long ADMIN_SOURCE_TYPE_ID = 708643427767573504L;

    /* 表单控件监听 */

    @Override
    public void registerListener(EventObject e) {
        // Both trees get query listeners for lazy loading and check listeners for cascading
        // checks; registerTreeListener skips a tree that is absent from the form.
        registerTreeListener((TreeView) this.getControl(AP_BIZ_UNIT_TREE));
        registerTreeListener((TreeView) this.getControl(AP_BIZ_VIEW_TREE));

        // 添加按钮事件监听
        addClickListeners(new String[] { "btn_addnode", "btn_deletenode", "btn_uncheckunit", "btn_uncheckview",
            "btn_stepaddnode"});
        // 注册菜单监听
        addItemClickListeners(new String[] { "tbmain", "toolbarap" });

        // 行政组织文本框回车事件监听
        Search orgsearchap = (Search) this.getView().getControl("orgsearchap");
        // Either search box may be absent from the form layout, so each one is wired only when the
        // control is found.
        if (orgsearchap != null) {
            orgsearchap.addEnterListener(this);
        }
        Search viewsearchap = (Search) this.getView().getControl("viewsearchap");
        if (viewsearchap != null) {
            viewsearchap.addEnterListener(this);
        }
    }

    /**
     * Called for both tree controls; a missing control is skipped instead of failing the whole
     * registration.
     */
    private void registerTreeListener(TreeView treeView) {
        if (treeView == null) {
            return;
        }
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据缓存判断是否已经初始化树了
        if (getRootNodeFromCache(getLeftTreeViewSchema()) == null) {
            // When the left root cache is empty, both trees are built and their root caches
            // written. Otherwise the trees and any staged changes already in the page cache are
            // kept, and only the search boxes are emptied.
            initAfterCreateNewData();
        } else {
            clearSearchText();
        }
    }

    /**
     * 刚初始化界面状态
     */
    public void initAfterCreateNewData() {
        // Builds the left tree for view "01", enables the panels and toolbar buttons, then builds
        // the cost center tree; each build replaces the matching root cache.
        initViewTree(AP_BIZ_UNIT_TREE, "0", "01");
        enableAddNodeButton();
        String schemaId = "costCenter";
        initCostCenterTree(AP_BIZ_VIEW_TREE, "0", schemaId);

    }

    /**
     * 初始化成本中心树
     * 
     * @param treeKey
     * @param parentId
     * @param schemaId
     */
    private void initCostCenterTree(String treeKey, String parentId, String schemaId) {
        // Clears and refills the tree: a single top-level cost center becomes the open root, and
        // its direct children are added beneath it.
        TreeView treeView = (TreeView) this.getControl(treeKey);
        TreeNode rootNode = initCostCenterTreeRootNode(treeView, schemaId);
        // With no top-level cost center the left tree switches to single selection; isAddAble then
        // asks the user to create a root center by hand.
        if (rootNode == null) {
            if (AP_BIZ_VIEW_TREE.equals(treeKey)) {
                TreeView unitTreeView = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
                unitTreeView.setMulti(false);
            }
        } else {
            // The root is already in the cache when its direct children are queried, so each child
            // is also attached to the cached root.
            treeView.addNodes(this.queryCostCenterTreeNodeChildren(treeKey, rootNode.getId(), schemaId));
        }
        // 取消复选框选中
        treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
    }

    /**
     * 取一级成本中心作为根节点，并查询子成本中心
     *
     * @param treeView
     * @param schemaId
     * @return
     */
    private TreeNode initCostCenterTreeRootNode(TreeView treeView, String schemaId) {
        // Every existing UI node is removed first, so a rebuild triggered by a property change
        // starts from an empty tree.
        treeView.deleteAllNodes();
        if ("0".equals(schemaId)) {
            return null;
        }
        // Parent id "0" selects top-level cost centers. A previous root cache may still be in
        // place during this query; it is replaced by the new root just below.
        List<TreeNode> nodes = this.queryCostCenterTreeNodeChildren(treeView.getKey(), "0", schemaId); // 父节点为0的是一级成本中心
        if (Utils.isListEmpty(nodes)) {
            return null;
        }
        // Rows come sorted by level, then long number, so when several top-level centers exist
        // only the first in long-number order is shown.
        TreeNode rootNode = nodes.get(0);// rootNode
        // A blank parent id marks the root; the check handlers use a non-blank parent id to tell
        // other nodes from it.
        rootNode.setParentid("");
        rootNode.setIsOpened(true);
        // The cache now holds only the root; later child queries attach their rows into this
        // cached tree.
        updateRootNodeCache(schemaId, rootNode);
        // 延迟加载根节点，触发查询子节点的事件
        treeView.addNode(rootNode);
        // Focusing the root makes it the tree state's focused node.
        treeView.focusNode(rootNode);
        return rootNode;
    }

    /**
     * Direct-children form used by lazy expansion and tree initialisation; loading a subtree by
     * long number is switched off.
     */
    private List<TreeNode> queryCostCenterTreeNodeChildren(String treeKey, String parentId, String schemaId) {
        return this.queryCostCenterTreeNodeChildren(treeKey, parentId, schemaId, false);
    }

    /**
     * Loads cost center rows and turns them into TreeNodes, merging them into the cached root tree
     * at the same time. By default it loads the rows whose parent is parentId. With
     * isCheckChildren set and a cached node that has a long number, it loads every descendant at
     * any depth. Nodes staged for a move or removal are left out, so the tree shows pending edits.
     */
    private List<TreeNode> queryCostCenterTreeNodeChildren(String treeKey, String parentId, String schemaId,
        boolean isCheckChildren) {
        // Schema "0" means no tree, so nothing is queried.
        if ("0".equals(schemaId)) {
            return new ArrayList<>(0);
        }

        // A fresh copy from the cache; changes made to it below reach the cache only through
        // updateRootNodeCache at the end.
        TreeNode rootNode = this.getRootNodeFromCache(schemaId);
        String selectFields = "id, enable," + "number, name, parent,longnumber,isleaf";
        // 是否显示停用节点
        boolean showDisableCenter = (Boolean)this.getModel().getValue("showdisablecenter");
        // Null when disabled centers should be shown; otherwise only enabled centers are loaded.
        // The same filter is reused when deciding leaf status.
        QFilter viewFilter = showDisableCenter ? null : new QFilter("enable", "=", Boolean.TRUE);
        String longnumber = "";
        // Example: a cached node with long number "A!B" yields the pattern "A!B!%", which matches
        // "A!B!C" and "A!B!C!D" but not "A!B" itself.
        if (isCheckChildren && rootNode != null) {
            TreeNode curNode = OrgTreeUtils.getNode(rootNode, parentId);
            if (curNode != null) {
                longnumber = curNode.getLongNumber();
            }
        }
        QFilter parentFilter = null;
        if (StringUtils.isBlank(longnumber)) {
            parentFilter = new QFilter("parent", "=", Long.parseLong(parentId));
        } else {
            // 表示长编码已经匹配到了最低层级
            if (longnumber.indexOf('!') == -1) {
                // 清空缓存数据
                if (AP_BIZ_VIEW_TREE.equals(treeKey)) {
                    // A long number without '!' belongs to a top-level node; the flag records that
                    // this node's subtree has been loaded by long number.
                    this.getPageCache().put(CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED, "");
                } else {
                    this.getPageCache().put(CACHE_ORG_UNIT_TREE_ROOTNODE_CHECKED, "");
                }
            }
            parentFilter = new QFilter("longnumber", "like", longnumber + "!" + "%");
        }
        QFilter[] filters = new QFilter[] {viewFilter, parentFilter};
        // Sorting by level, then long number, returns parents before children; the attachment step
        // below relies on this to find a parent already in the cached tree.
        DynamicObjectCollection costCenterCol =
            QueryServiceHelper.query(ENTITY_COST_CENTER, selectFields, filters, "level,longnumber");
        // An empty result returns an empty list and leaves the cache untouched, even in subtree
        // mode.
        if (Utils.isListEmpty(costCenterCol)) {
            return new ArrayList<>(0);
        }
        int count = costCenterCol.size();
        List<TreeNode> nodeList = new ArrayList<>(count);

        // 获取缓存中已更新和已移除的节点
        List<String> newParentList = this.getUpdateCache(treeKey);
        // For the right tree these are the ids in the move and removal maps; for any other key
        // both lists are empty.
        List<String> deleteList = this.getDeleteCache(treeKey);

        String nodeId;
        String curParentId;
        // Holds candidates whose isleaf column is false; rebuildCostCenterTreeNodeLeaf later trims
        // it to those with no visible child.
        Map<String, TreeNode> notLeafNodeMap = new HashMap<>(count); // 包含根节点
        List<Long> notLeafNodeIds = new ArrayList<>(count);
        for (DynamicObject costCenterObj : costCenterCol) {
            nodeId = String.valueOf(costCenterObj.getLong("id"));
            // A staged moved or removed center stays out of both the returned list and the cached
            // tree.
            if (newParentList.contains(nodeId) || deleteList.contains(nodeId)) { // 缓存区的点
                continue;
            }
            curParentId = costCenterObj.getString("parent");
            String name = costCenterObj.getString("name");
            String number = costCenterObj.getString("number");
            String longNumber = costCenterObj.getString("longnumber");
            boolean isleaf = costCenterObj.getBoolean("isleaf");
            // Text comes from getShowName with the freeze flag off, so cost centers only ever show
            // the disabled prefix.
            TreeNode node = new TreeNode(curParentId, nodeId,
                getShowName(name, number, costCenterObj.getBoolean("enable"), false));
            node.setLongNumber(longNumber);
            // An empty children list makes the UI show an expander and fire queryTreeNodeChildren
            // when the node is opened; leaf rows keep null children.
            if (!isleaf) {
                node.setChildren(new ArrayList<>());
                // Id "0" is never treated as a candidate for the leaf check.
                if (!"0".equals(nodeId)) { // 如果不是根节点
                    notLeafNodeIds.add(Long.parseLong(nodeId));
                    notLeafNodeMap.put(nodeId, node);
                }
            }
            nodeList.add(node);
            // Only rows not yet in the cached tree are attached. A row whose parent is not cached
            // hangs directly under the root rather than being dropped.
            if (rootNode != null && OrgTreeUtils.getNode(rootNode, nodeId) == null) {
                TreeNode parentNode = OrgTreeUtils.getNode(rootNode, curParentId);
                if (parentNode == null) { // 父节点还未添加
                    rootNode.addChild(node);
                } else {
                    parentNode.addChild(node);
                }
            }
        }
        // Runs before the cache write, so nodes turned into leaves are stored that way; the same
        // TreeNode objects sit in both the returned list and the cached tree.
        this.rebuildCostCenterTreeNodeLeaf(notLeafNodeMap, notLeafNodeIds, viewFilter);
        if (rootNode != null) {
            // Written back so later handlers see the newly attached nodes.
            this.updateRootNodeCache(schemaId, rootNode);
        }
        return nodeList;
    }

    /**
     * 获取显示名称
     * 
     * @param name
     * @param number
     * @param isEnable
     * @param isFreeze
     * @return
     */
    private String getShowName(String name, String number, boolean isEnable, boolean isFreeze) {
        // Example: name "Sales", number "S01", disabled and frozen gives "（封存）（禁用）Sales -S01". The
        // frozen prefix is added last, so it comes first.
        String showName = String.format("%s -%s", name, number);
        if (!isEnable) {
            showName = String.format("（%s）%s", ResManager.loadKDString("禁用", "QuickAddCostCenterFormPlugin_18",
                "bd-assistant-formplugin", new Object[0]), showName);
        }
        if (isFreeze) {
            showName = String.format("（%s）%s", ResManager.loadKDString("封存", "QuickAddCostCenterFormPlugin_19",
                "bd-assistant-formplugin", new Object[0]), showName);
        }
        return showName;
    }

    /**
     * 重新设置成本中心树叶子节点
     * 
     * @param notLeafNodeMap
     * @param notLeafNodeIds
     * @param viewFilter
     */
    private void rebuildCostCenterTreeNodeLeaf(Map<String, TreeNode> notLeafNodeMap, List<Long> notLeafNodeIds,
        QFilter viewFilter) {
        // Turns non-leaf candidates with no child matching viewFilter into leaves. One query lists
        // the parent column of every matching child; each parent found is removed from the map,
        // and whatever stays in the map gets null children. Example: candidates 11 and 12, where
        // 12 only has disabled children and disabled centers are hidden; only 11 appears as a
        // parent, so 12 is shown as a leaf.
        if (notLeafNodeIds.isEmpty()) {
            return;
        }

        QFilter parentFilter = new QFilter("parent", "in", notLeafNodeIds);
        QFilter[] filters = new QFilter[] {viewFilter, parentFilter};

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "kd.bos.orgview.costcenter.QuickAddCostCenterFormPlugin.rebuildCostCenterTreeNodeLeaf",
                ENTITY_COST_CENTER, "parent", filters, "")) {
            // An empty result leaves every candidate in the map, so all of them become leaves.
            if (ds.hasNext()) {
                for (Row row : ds) {
                    notLeafNodeMap.remove(row.getString("parent"));
                }
            }
        }

        // These are the same objects that the caller returns and that the cached tree holds.
        for (TreeNode node : notLeafNodeMap.values()) {
            node.setChildren(null);
        }
    }

    /* 事件监听 */
    public void search(SearchEnterEvent evt) {
        // The key of the source search box decides the tree: the organization box searches the
        // left tree under schema "01", and any other box searches the cost center tree.
        String searchText = evt.getText();
        Search search = (Search) evt.getSource();
        TreeView treeView;
        if ("orgsearchap".equals(search.getKey())) {
            treeView = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
            // 搜索树节点
            CostOrgViewSchemaTreeUtils.searchTreeNode(this.getView(), treeView, getLeftTreeViewSchema(), searchText);
        } else {
            treeView = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
            // 搜索树节点
            CostCenterTreeUtils.searchTreeNode(this.getView(), treeView, this.getCostCenterKey(), searchText);
        }
    }

    /**
     * 启用添加按钮
     */
    private void enableAddNodeButton() {
        // Nothing changes without a data entity. Otherwise it enables the schema panel, the tree
        // panel and the new and save controls; it runs again after every add and removal.
        DynamicObject schemaObj = this.getModel().getDataEntity();
        if (schemaObj == null) {
            return;
        }
        boolean isAddNodeAble = true;
        this.getView().setEnable(isAddNodeAble, new String[] {"viewschemapanel"}); //树方案面板
        this.getView().setEnable(isAddNodeAble, new String[] {"treeviewpanel"}); //树面板
        this.getView().setEnable(isAddNodeAble, new String[] {"bar_new"}); //新增按钮
        this.getView().setEnable(isAddNodeAble, new String[] {"bar_save"}); //保存按钮
    }

    /**
     * Schema id of the cost center tree; any value other than getLeftTreeViewSchema() routes
     * root-cache reads and writes to the right tree's key.
     */
    public String getCostCenterKey() {
        return "costCenter";
    }

    /**
     * 切换行政组织树的多选状态
     *
     * @param isMulti 是否多选
     */
    private void changeBizUnitTreeMulti(boolean isMulti) {
        // Multi-select clears existing checks. Single-select moves focus to the root organization,
        // which then becomes isAddAble's fallback selection when nothing is checked.
        TreeView bizUnitTree = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
        bizUnitTree.setMulti(isMulti);
        if (isMulti) {
            bizUnitTree.uncheckNodes(bizUnitTree.getTreeState().getSelectedNodeId());
        } else {
            // 更新焦点节点
            bizUnitTree.focusNode(new TreeNode("", String.valueOf(OrgUnitServiceHelper.getRootOrgId()), ""));
        }
    }

    /**
     * 点击
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Validation and staging both happen here. isAddAble and isDeleteAble change the caches
        // and trees when they pass, and a false result cancels the click.
        Object src = evt.getSource();
        if (!(src instanceof Button)) {
            return;
        }
        Button clickButton = (Button)src;
        String itemKey = clickButton.getKey();
        switch (itemKey) {
        case "btn_addnode": // 添加节点
            // Direct add: every selected organization goes straight under the chosen cost center.
            if (!this.isAddAble(false)) {
                evt.setCancel(true);
            }
            break;
        case "btn_stepaddnode": // 分步添加节点
            // Step add: a selected organization whose parent is also selected keeps that parent.
            if (!this.isAddAble(true)) {
                evt.setCancel(true);
            }
            break;
        case "btn_deletenode": // 移除节点
            // Removal stages the checked right-tree nodes together with their loaded descendants.
            if (!this.isDeleteAble()) {
                evt.setCancel(true);
            }
            break;
        case "bar_close": // 关闭
            if (!this.isDeleteAble()) {
                evt.setCancel(true);
            }
            break;
        default:
            break;
        }
    }

    /**
     * 获取上级组织下的核算组织
     * 
     * @param orgId 从哪个组织开始找
     * @param count 已查找的次数，达到50次后停止查找
     * @return 返回核算组织id
     */
    private long getAccountOrg(long orgId, int count) {
        // Walks up the "01" organization hierarchy one superior at a time until an organization
        // passes function check "10". Callers start with count 1, so at most 49 lookups happen
        // before 0 is returned. Example: O's superior P fails the check and P's superior G passes;
        // the call with count 1 queries P, recurses with count 2, queries G and returns G. An
        // organization without a superior also yields 0.
        if (count >= 50) {
            return 0;
        }
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg("01", orgIds);
        if (directSuperiorOrg != null && !directSuperiorOrg.isEmpty()) {
            // Only one organization is asked about, so the single value is its direct superior.
            long parentOrgId = directSuperiorOrg.values().iterator().next(); // value是上级组织id，key是自已的id

            boolean isAccountOrg = OrgUnitServiceHelper.checkOrgFunction(parentOrgId, "10");
            if (isAccountOrg) {
                return parentOrgId;
            } else {
                count++;
                return getAccountOrg(parentOrgId, count);
            }
        }
        return 0;
    }

    /**
     * 判断是否可以增加树节点
     * 
     * @return
     */
    private boolean isAddAble(boolean isStepAdd) {
        // Collects the organizations to add: the checked left nodes, or else the focused node. It
        // requires exactly one checked cost center as the parent, fills filterCostCenterNumber
        // with numbers that must not be reused, and rejects frozen or disabled organizations. It
        // returns true only after the additions are staged and drawn.
        TreeView bizUnitTree = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
        String focusNodeId = bizUnitTree.getTreeState().getFocusNodeId(); // 聚焦节点
        List<String> selectedList = bizUnitTree.getTreeState().getSelectedNodeId(); // 选中节点
        // With nothing checked, the focused node stands in as a one-element selection; with no
        // focus either, the add stops.
        if (Utils.isListEmpty(selectedList)) {
            // 取聚焦节点
            if (StringUtils.isBlank(focusNodeId)) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("请从左树选择要添加的成本中心", "QuickAddCostCenterFormPlugin_0", "bd-assistant-formplugin", new Object[0]));
                return false;
            }
            selectedList = new ArrayList<>(1);
            selectedList.add(focusNodeId);
        }

        // Whether a right root is cached only decides between asking for a parent and asking for a
        // manual root center.
        String bizViewRootNodeCache = this.getPageCache().get(CACHE_ORG_VIEW_TREE_ROOTNODE);
        boolean isHasRootNode = false;
        if (StringUtils.isNotBlank(bizViewRootNodeCache)) {
            isHasRootNode = true;
        }

        TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
        String bizViewParentId = "";
        List<String> bizViewParentIds = bizViewTree.getTreeState().getSelectedNodeId();
        if (Utils.isListEmpty(bizViewParentIds)) {
            if (isHasRootNode) {
                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("请从%s树选择一个成本中心作为上级", "QuickAddCostCenterFormPlugin_1", "bd-assistant-formplugin", new Object[0]),
                    this.getRightTreeViewTitle()));
                return false;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有根节点，请手工增加一个成本中心做为根节点", "QuickAddCostCenterFormPlugin_2",
                    "bd-assistant-formplugin", new Object[0]));
                return false;
            }
        }
        int selectedCount = bizViewParentIds.size();
        // Several checked cost centers are refused with their count in the message, since every
        // new node needs exactly one parent.
        if (selectedCount > 1) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请从%1$s树选择一个成本中心作为上级，当前已选数量：%2$s",
                "QuickAddCostCenterFormPlugin_3", "bd-assistant-formplugin", new Object[0]), this.getRightTreeViewTitle(), selectedCount));
            return false;
        }
        // The single checked right-tree node; it may be a saved cost center or a staged
        // organization node.
        bizViewParentId = bizViewParentIds.get(0);

        // 判断名称是否重复
        Set<String> filterCostCenterNumber = new HashSet<>(16);
        // Both name checks return true in every path. Their job is to add the numbers of
        // same-named centers under the chosen parent to filterCostCenterNumber; updateAddNodeCache
        // then skips any organization whose number ends up in that set.
        if (isStepAdd) {
            if (!isStepFullNameValid(bizViewParentId, bizUnitTree, filterCostCenterNumber)) {
                return false;
            }
        } else {
            if (!isFullnameValid(bizViewParentId, bizUnitTree, filterCostCenterNumber)) {
                return false;
            }
        }

        // 判断编码是否重复
        if (!isNumberValid(selectedList, filterCostCenterNumber)) {
            return false;
        }

        // 判断是否被封存或禁用
        if (isFreezeOrEnable(selectedList)) {
            // A true result means at least one selected organization is frozen or disabled, so the
            // add stops after the notification.
            return false;
        }

        // 缓存，添加树节点
        this.updateAddNodeCache(selectedList, bizViewParentId, isStepAdd, filterCostCenterNumber);
        // Reached only after updateAddNodeCache has staged the nodes and redrawn both trees.
        return true;
    }

    /**
     * 判断是否被封存或禁用
     * 
     * @param selectedList
     * @return
     */
    private boolean isFreezeOrEnable(List<String> selectedList) {
        // Returns true after one notification that lists every selected organization frozen in its
        // structure or disabled. The or() joins the two state conditions inside stateFilter, which
        // is then applied together with the id filter. Selected ids must be numeric strings, or
        // parsing throws.
        String selectFields = "number,name";
        Set<Long> selectedIds = new HashSet<>(10);
        for (String selected : selectedList) {
            selectedIds.add(Long.parseLong(selected));
        }
        QFilter idFilter = new QFilter("id", "in", selectedIds);
        QFilter stateFilter = new QFilter("structure.isfreeze", "=", Boolean.TRUE);
        stateFilter.or("enable", "=", Boolean.FALSE);

        // 筛选条件
        QFilter[] filters = new QFilter[] {idFilter, stateFilter};
        StringBuilder sb = new StringBuilder();
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "kd.bos.orgview.costcenter.QuickAddCostCenterFormPlugin.isFreezeOrEnable", "bos_org", selectFields, filters,
                null)) {
            for (Row row : ds) {
                // Each hit is appended as "name -number" followed by "、", and the substring drops
                // the last separator, so two hits give "A -01、B -02".
                sb.append(row.getString("name")).append(" -").append(row.getString("number")).append("、");
            }
        }
        if (StringUtils.isNotBlank(sb)) {
            this.getView()
                .showTipNotification(String.format(
                    ResManager.loadKDString("%s已封存或已禁用，不允许新增成本中心。", "QuickAddCostCenterFormPlugin_20",
                        "bd-assistant-formplugin", new Object[0]),
                    sb.substring(0, sb.length() - 1)));
            return true;
        }
        return false;
    }

    /**
     * 分步添加，收集上级成本中心下与选中顶层节点同名的成本中心编码
     *
     * @param bizViewParentId
     * @param bizUnitTree
     * @param filterCostCenterNumber
     * @return
     */
    private boolean isStepFullNameValid(String bizViewParentId, TreeView bizUnitTree, Set<String> filterCostCenterNumber) {
        // Step-add variant. Only the names of selected nodes whose parent is not also selected are
        // compared, because the lower nodes will sit under their own selected parent rather than
        // under bizViewParentId.
        List<Map<String, Object>> selectedNodeList = bizUnitTree.getTreeState().getSelectedNodes();
        List<Object> allSelectIds = new ArrayList<>(selectedNodeList.size());
        selectedNodeList.forEach(s -> {
            allSelectIds.add(s.get("id"));
        });
        List<Object> selectedNameList = new ArrayList<>(selectedNodeList.size());
        for (Map<String, Object> nodeMap : selectedNodeList) {
            // Parent ids are compared as the raw objects held in the tree state.
            if (!allSelectIds.contains(nodeMap.get("parentid"))) {
                selectedNameList.add(nodeMap.get("text"));
            }
        }
        String selectFields = "parent.name parent,name,enable,number";
        QFilter nameFilter = new QFilter("name", "in", selectedNameList);
        // The scope is the direct children of the chosen cost center.
        QFilter parentFilter = new QFilter("parent", "=", Long.parseLong(bizViewParentId));
        QFilter[] filters = new QFilter[] {nameFilter, parentFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "kd.bos.orgview.costcenter.QuickAddCostCenterFormPlugin.isStepFullNameValid", ENTITY_COST_CENTER, selectFields,
                filters, "level", -1)) {
            for (Row row : ds) {
                // Numbers of matching centers are collected whatever their enable status.
                filterCostCenterNumber.add(row.getString("number"));
            }
        }
        return true;
    }

    /**
     * 收集上级成本中心下与选中节点同名的成本中心编码
     * 
     * @param bizViewParentId
     * @param bizUnitTree
     * @param filterCostCenterNumber
     * @return
     */
    private boolean isFullnameValid(String bizViewParentId, TreeView bizUnitTree, Set<String> filterCostCenterNumber) {
        // Direct-add variant: the text of every selected node is compared with the names of the
        // chosen parent's direct children.
        List<Map<String, Object>> selectedNodeList = bizUnitTree.getTreeState().getSelectedNodes();
        List<Object> selectedNameList = new ArrayList<>(selectedNodeList.size());
        for (Map<String, Object> nodeMap : selectedNodeList) {
            selectedNameList.add(nodeMap.get("text"));
        }
        String selectFields = "parent.name parent,name,enable,number";
        QFilter nameFilter = new QFilter("name", "in", selectedNameList);
        QFilter parentFilter = new QFilter("parent", "=", Long.parseLong(bizViewParentId));
        QFilter[] filters = new QFilter[] {nameFilter, parentFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "kd.bos.orgview.costcenter.QuickAddCostCenterFormPlugin.isFullnameValid", ENTITY_COST_CENTER, selectFields,
                filters, "level", -1)) {
            for (Row row : ds) {
                filterCostCenterNumber.add(row.getString("number"));
            }
        }
        return true;
    }

    /**
     * 判断是否有成本中心编码规则，如果有成本中心编码规则，则允许重复
     * 
     * @param selectedList
     * @param filterCostCenterNumber
     * @return
     */
    private boolean isNumberValid(List<String> selectedList, Set<String> filterCostCenterNumber) {
        // When a code rule exists for cost centers, new numbers come from that rule, so nothing is
        // added to filterCostCenterNumber. Otherwise the numbers of the selected organizations are
        // looked up, and every cost center already using one of them is recorded. Returns true in
        // every path.
        CodeRuleInfo codeRuleInfo =
            CodeRuleServiceHelper.getCodeRule(ENTITY_COST_CENTER,
                    BusinessDataServiceHelper.newDynamicObject(ENTITY_COST_CENTER), "");
        if (codeRuleInfo != null) {
            return true;
        }
        // 查询所有待添加行政组织的number
        String selectFields = "id,number,name";
        Set<Long> selectedIds = new HashSet<>(10);
        for (String selected : selectedList) {
            selectedIds.add(Long.parseLong(selected));
        }
        QFilter idFilter = new QFilter("id", "in", selectedIds);
        QFilter[] filters = new QFilter[] {idFilter};

        // The result is keyed by primary key; only the numbers are used.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", selectFields, filters);

        // Ids that load nothing add nothing to the set.
        if (orgMap == null || orgMap.isEmpty()) {
            return true;
        }

        int count = orgMap.size();
        List<String> orgNumberList = new ArrayList<>(count);
        for (Map.Entry<Object, DynamicObject> entry : orgMap.entrySet()) {
            DynamicObject orgObj = entry.getValue();
            String number = orgObj.getString("number");
            orgNumberList.add(number);
        }

        // 查询现有成本中心是否重复
        selectFields = "id,number,name";
        // Matches against all cost centers, not only the chosen parent's children.
        QFilter numberFilter = new QFilter("number", "in", orgNumberList);
        filters = new QFilter[] {numberFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "kd.bos.orgview.costcenter.QuickAddCostCenterFormPlugin.isNumberValid", ENTITY_COST_CENTER, selectFields,
                filters, "level", -1)) {
            for (Row row : ds) {
                filterCostCenterNumber.add(row.getString("number"));
            }
        }
        return true;
    }

    /**
     * 缓存，添加树节点
     * 
     * @param selectedList
     * @param bizViewParentId 父id
     * @param isStepAdd ,是否分步添加
     */
    private void updateAddNodeCache(List<String> selectedList, String bizViewParentId, boolean isStepAdd,
        Set<String> filterCostCenterNumber) {
        // Filters the selection down to organizations that really need adding, reconciles them
        // with earlier staged removals and additions, merges the rest into the add map, and
        // redraws the right tree. The steps run in that order: filter, restore removed ones, drop
        // duplicates, stage, draw.
        List<String> addNodeList = new ArrayList<>(selectedList.size());
        String bizViewRootNodeCache = this.getPageCache().get(CACHE_ORG_VIEW_TREE_ROOTNODE);
        TreeNode bizViewRootNode = null;

        List<Long> nodeIdList = new ArrayList<>();
        selectedList.forEach(s->{
            if(StringUtils.isNotBlank(s)) {
                nodeIdList.add(Long.parseLong(s));
            }
        });
        // Maps organization id to number, so the numbers collected in filterCostCenterNumber can
        // be matched to ids; blank ids are skipped before parsing.
        QFilter orgFilter = new QFilter("id", "in", nodeIdList);
        Map<String, String> orgIdToNumberMap = new HashMap<>(16);
        try (DataSet orgInfoDs = QueryServiceHelper.queryDataSet("QuickAddCostCenterGetOrgInfo", "bos_org", "id,number", orgFilter.toArray(), null)) {
            orgInfoDs.forEach(row->{ orgIdToNumberMap.put(row.getString("id"), row.getString("number")); });
        }
        if (StringUtils.isNotBlank(bizViewRootNodeCache)) {
            bizViewRootNode = SerializationUtils.fromJsonString(bizViewRootNodeCache, TreeNode.class);
        }
        for (String nodeId : selectedList) {
            // 判断上级行政是否是当前选择
            if (bizViewParentId.equals(nodeId)) {
                continue;
            }
            // 判断已经加入了，就不加入
            if (bizViewRootNode != null) {
                // A cached right-tree node with this id and a non-null children list counts as
                // already present; a cached node with null children can still be added again.
                TreeNode addedNode = OrgTreeUtils.getNode(bizViewRootNode, nodeId);
                if (addedNode != null && addedNode.getChildren() != null) {
                    continue;
                }
            }
            //编码重复，跳过
            String orgNumber = orgIdToNumberMap.get(nodeId);
            // An organization whose number is in the set is dropped without a message.
            if (filterCostCenterNumber.contains(orgNumber)) {
                continue;
            }
            addNodeList.add(nodeId);
        }

        List<String> addToViewNodeList = new ArrayList<>();

        // Must run first: organizations in the removal map are taken out of addNodeList and
        // restored instead, and a move is staged for any whose parent changed.
        this.removeDeletedNodeFromCache(addNodeList, addToViewNodeList, bizViewParentId);
        // Drops organizations already staged under the same parent. Ones staged under another
        // parent stay, and are re-staged with the new parent below.
        this.removeAddedNodeFromCache(addNodeList, bizViewParentId);

        // Passed empty, so lookups in it return null, and only membership in addToViewNodeList
        // decides which nodes are drawn.
        Map<String, String> costCenterMap = new HashMap<>();

        TreeView bizUnitTree = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
        if (!addNodeList.isEmpty()) {
            Set<String> currentSelectNodeIds = new HashSet<>(16);
            List<Map<String, Object>> selectedNodes = bizUnitTree.getTreeState().getSelectedNodes();
            // 分步添加，则判断选择的节点是否有上下级
            if (isStepAdd) {
                selectedNodes.forEach(s -> {
                    if (s.get("id") != null) {
                        currentSelectNodeIds.add(String.valueOf(s.get("id")));
                    }
                });
            }

            Map<String, Map<String, Object>> curAddCacheMap = new HashMap<>(addNodeList.size());
            for (Map<String, Object> nodeMap : selectedNodes) {
                String nodeId = String.valueOf(nodeMap.get("id"));
                // Nodes restored from the removal map are no longer in addNodeList, so they are
                // not staged as additions again.
                if (!addNodeList.contains(nodeId)) {
                    continue;
                }
                String name = String.valueOf(nodeMap.get("text"));
                Map<String, Object> dataMap = new HashMap<>();
                if (isStepAdd) {
                    boolean isSelectTopNode = false;
                    String parentNodeId = null;
                    // Example: A and its child B are checked and the target is X. A has no checked
                    // parent and goes under X, while B keeps parent A. With only B checked, B goes
                    // under X.
                    if (nodeMap.get("parentid") == null) {
                        isSelectTopNode = true;
                    } else {
                        parentNodeId = String.valueOf(nodeMap.get("parentid"));
                        if (!currentSelectNodeIds.contains(parentNodeId)) {
                            isSelectTopNode = true;
                        }
                    }
                    if (isSelectTopNode || parentNodeId == null) {
                        // 顶级节点的父id为操作节点的id
                        dataMap.put("parentid", bizViewParentId);
                    } else {
                        // 下级节点的父id为上级节点的
                        dataMap.put("parentid", parentNodeId);
                    }
                } else {
                    dataMap.put("parentid", bizViewParentId); // 增加组织节点关系表中父节点id（父id）
                }
                dataMap.put("text", name);  // 增加节点名字（名字）
                curAddCacheMap.put(nodeId, dataMap); // 此nodeId是行政组织id
            }
            // 从cache获取新节点
            String addCache = this.getPageCache().get(KEY_ADDNODE);
            Map<String, Map<String, Object>> addCacheMap = null;
            if (StringUtils.isNotBlank(addCache)) {
                // The JSON is read back as a raw Map. An entry for the same organization id is
                // replaced by this selection's entry.
                addCacheMap = SerializationUtils.fromJsonString(addCache, Map.class); // 如果不是空将从cache获取，反序列化 （hash表key为id,id属性只能有一个）
            }
            if (addCacheMap == null) {
                addCacheMap = curAddCacheMap;
            } else {
                addCacheMap.putAll(curAddCacheMap); // 合并新节点
            }
            // The merged map is written back, so staged additions accumulate until a save or a
            // removal clears them.
            this.getPageCache().put(KEY_ADDNODE, SerializationUtils.toJsonString(addCacheMap)); // 序列化后，保存cache（将hash表变成String形式，行政组织Id/父id/名字）

        }
        // Restored nodes and new nodes are drawn in the same pass.
        addToViewNodeList.addAll(addNodeList); // 将此次添加的节点也加入到临时缓存中
        // 添加到中心树
        if(isStepAdd){
            // Both variants redraw in the same way; they differ only in where each node is
            // attached.
            this.stepAddNodeToViewTree(bizUnitTree, selectedList, bizViewParentId, addToViewNodeList, costCenterMap);
        }else{
            this.addNodeToViewTree(bizUnitTree, selectedList, bizViewParentId, addToViewNodeList, costCenterMap);
        }

    }

    /**
     * 添加到中心树，分步
     * 
     * @param bizUnitTree 行政组织树
     * @param selectedList 选中的行政组织节点
     * @param viewParentId 中心树的父id
     * @param addToViewNodeList
     * @param costCenterMap
     */
    private void stepAddNodeToViewTree(TreeView bizUnitTree, List<String> selectedList, String viewParentId,
        List<String> addToViewNodeList, Map<String, String> costCenterMap) {
        // 中心树
        TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
        // Reads the cached right root. When it exists, the checked right node replaces
        // viewParentId; this is the same node isAddAble picked.
        String bizViewRootNodeCache = this.getPageCache().get(CACHE_ORG_VIEW_TREE_ROOTNODE);
        TreeNode bizViewRootNode = null;
        List<String> bizViewParentIds = bizViewTree.getTreeState().getSelectedNodeId();
        if (StringUtils.isNotBlank(bizViewRootNodeCache)) {
            bizViewRootNode = SerializationUtils.fromJsonString(bizViewRootNodeCache, TreeNode.class);
            if (Utils.isListNotEmpty(bizViewParentIds)) {
                viewParentId = bizViewParentIds.get(0);
            }
        }
        // 分步添加，同时选择多个节点，
        // 行政组织树中，若上级是选择的其中一个，则将其移动到当前选择设置的上级，并改变其级次
        // 若上级未选择其中的，则其下级也保持其层级结构

        // 行政组织树
        List<Map<String, Object>> selectedUnitNodes = bizUnitTree.getTreeState().getSelectedNodes();
        String schemaId = this.getCostCenterKey();

        // UI nodes with these ids are deleted before being re-added, so a restored or moved node
        // is not drawn twice.
        if (Utils.isListNotEmpty(addToViewNodeList)) {
            bizViewTree.deleteNodes(addToViewNodeList);

            Set<String> currentSelectNodeIds = new HashSet<>(16);
            selectedUnitNodes.forEach(s -> {
                if (s.get("id") != null) {
                    currentSelectNodeIds.add(String.valueOf(s.get("id")));
                }
            });

            boolean isDataChanged = false;

            for (Map<String, Object> nodeMap : selectedUnitNodes) {
                String nodeId = String.valueOf(nodeMap.get("id"));
                // Only selected organizations listed in addToViewNodeList are drawn.
                if (!addToViewNodeList.contains(nodeId)) {
                    String costCenterId = costCenterMap.get(nodeId);
                    if (!addToViewNodeList.contains(costCenterId)) {
                        continue;
                    }
                }
                String nodeParentId = String.valueOf(nodeMap.get("parentid"));
                String name = String.valueOf(nodeMap.get("text"));

                String parentId = viewParentId;

                // Keeps the left-tree hierarchy when the organization's parent is also checked;
                // otherwise the node goes under the chosen cost center.
                if (currentSelectNodeIds.contains(nodeParentId)) {
                    parentId = nodeParentId;
                }

                // A node already in the cached tree is detached from its old parent; an unknown
                // one is created as a leaf.
                TreeNode node = OrgTreeUtils.getNode(bizViewRootNode, nodeId);
                if (node == null) {
                    node = new TreeNode(parentId, nodeId, name, false);
                } else {
                    String oldParentId = node.getParentid();
                    if (bizViewRootNode != null) {
                        bizViewRootNode.deleteChildNode(node.getId());
                    }

                    // 从界面树中的父节点移除当前节点后如果该父节点下无子节点了，则要移除该父节点的子节点集合属性
                    // 否则它的展开/收起 按钮不会消失
                    TreeNode oldParentNode = OrgTreeUtils.getNode(bizViewRootNode, oldParentId);
                    if (oldParentNode != null) {
                        // An old parent left without children gets null children and is redrawn,
                        // so its expander disappears.
                        if (Utils.isListEmpty(oldParentNode.getChildren())) {
                            oldParentNode.setChildren(null);
                            bizViewTree.updateNode(oldParentNode);
                        }
                    }
                     // The node is re-parented to parentId, the selected org parent or else the
                     // chosen center, the node it is placed under below.
                     node.setParentid(parentId);
                    node.setChildren(null);
                }
                // A parent found in the cached tree receives the node. Otherwise the node hangs
                // under the root, or becomes the root when no tree is cached.
                TreeNode bizViewParentNode = OrgTreeUtils.getNode(bizViewRootNode, parentId);
                if (bizViewRootNode == null) {
                    bizViewRootNode = node;
                } else if (bizViewParentNode == null) {
                    bizViewRootNode.addChild(node);
                } else {
                    bizViewParentNode.addChild(node);
                }
                // Each node is added to the UI as soon as it is attached in the cached tree.
                bizViewTree.addNode(node);
                isDataChanged = true;
            }
            if (isDataChanged) {
                // The cache is written once, after all nodes are attached.
                this.updateRootNodeCache(schemaId, bizViewRootNode);
            }
        }
        // Opens and focuses the parent, re-enables the panels, clears the left-tree checks and
        // leaves the left tree in multi-select mode.
        bizViewTree.expand(viewParentId);
        bizViewTree.focusNode(new TreeNode("", viewParentId, ""));
        this.enableAddNodeButton();
        // 行政组织树
        bizUnitTree.uncheckNodes(selectedList);
        bizUnitTree.setMulti(true);
    }

    /**
     * 添加到中心树
     * 
     * @param bizUnitTree 行政组织树
     * @param selectedList selectedIds
     * @param bizViewParentId
     * @param addToViewNodeList
     * @param costCenterMap
     */
    private void addNodeToViewTree(TreeView bizUnitTree, List<String> selectedList, String bizViewParentId,
        List<String> addToViewNodeList, Map<String, String> costCenterMap) {
        // 中心树
        TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
        // Same steps as stepAddNodeToViewTree, except that every drawn node is attached directly
        // under the chosen cost center.
        String bizViewRootNodeCache = this.getPageCache().get(CACHE_ORG_VIEW_TREE_ROOTNODE);
        TreeNode bizViewRootNode = null;
        List<String> bizViewParentIds = bizViewTree.getTreeState().getSelectedNodeId(); // 中心树选中的节点
        if (StringUtils.isNotBlank(bizViewRootNodeCache)) {
            bizViewRootNode = SerializationUtils.fromJsonString(bizViewRootNodeCache, TreeNode.class);
            if (Utils.isListNotEmpty(bizViewParentIds)) {
                bizViewParentId = bizViewParentIds.get(0);  // 获取到一个不为空的父id:bizViewParentId
            }
        }
        // 行政组织树
        List<Map<String, Object>> selectedUnitNodes = bizUnitTree.getTreeState().getSelectedNodes(); // 获取选择树节点（包括名字）
        String schemaId = this.getCostCenterKey(); // 获取schemaid
        if (Utils.isListNotEmpty(addToViewNodeList)) {
            bizViewTree.deleteNodes(addToViewNodeList); // 删除中心树的待添加的节点
            boolean isDataChanged = false;
            for (Map<String, Object> nodeMap : selectedUnitNodes) {
                String nodeId = String.valueOf(nodeMap.get("id")); // 获取行政树已选节点id
                if (!addToViewNodeList.contains(nodeId)) {
                    String costCenterId = costCenterMap.get(nodeId);
                    if (!addToViewNodeList.contains(costCenterId)) { // addToViewNodeList是所有已选id的数组（字符串数组）
                        continue;
                    }
                }
                String name = String.valueOf(nodeMap.get("text"));
                // 从缓存获取
                TreeNode node = OrgTreeUtils.getNode(bizViewRootNode, nodeId);
                if (node == null) {
                    // New nodes are created as leaves under the chosen parent.
                    node = new TreeNode(bizViewParentId, nodeId, name, false);// 父节点为选中的成本中心树节点id
                } else {
                    String oldParentId = node.getParentid();
                    if (bizViewRootNode != null) {
                        bizViewRootNode.deleteChildNode(node.getId());
                    }

                    // 从界面树中的父节点移除当前节点后如果该父节点下无子节点了，则要移除该父节点的子节点集合属性
                    // 否则它的展开/收起 按钮不会消失
                    TreeNode oldParentNode = OrgTreeUtils.getNode(bizViewRootNode, oldParentId);
                    if (oldParentNode != null) {
                        if (Utils.isListEmpty(oldParentNode.getChildren())) {
                            oldParentNode.setChildren(null);
                            bizViewTree.updateNode(oldParentNode);
                        }
                    }
                     node.setParentid(bizViewParentId);
                    node.setChildren(null);
                }
                // When the parent is missing from the cache, the node goes under the root.
                TreeNode bizViewParentNode = OrgTreeUtils.getNode(bizViewRootNode, bizViewParentId);
                if (bizViewRootNode == null) {
                    bizViewRootNode = node;
                } else if (bizViewParentNode == null) {
                    bizViewRootNode.addChild(node);
                } else {
                    bizViewParentNode.addChild(node);
                }
                bizViewTree.addNode(node);
                isDataChanged = true;
            }
            if (isDataChanged) {
                this.updateRootNodeCache(schemaId, bizViewRootNode);
            }
        }
        bizViewTree.expand(bizViewParentId);
        bizViewTree.focusNode(new TreeNode("", bizViewParentId, ""));
        this.enableAddNodeButton();
        // 行政组织树
        bizUnitTree.uncheckNodes(selectedList);
        bizUnitTree.setMulti(true);
    }

    /**
     * 从已删除节点移除当前节点
     * 
     * @param addNodeList
     * @param addToViewNodeList
     * @param bizViewParentId
     */
    private void removeDeletedNodeFromCache(List<String> addNodeList, List<String> addToViewNodeList,
        String bizViewParentId) {
        // Moves organizations found in the removal map from addNodeList to addToViewNodeList, so
        // they are restored instead of created again. If a restored node's recorded parent differs
        // from bizViewParentId, a move to the new parent is staged. Example: center N was removed
        // from under P. Re-added under P, it is only restored; re-added under Q, it is restored
        // and staged to move under Q.
        if (addNodeList.isEmpty()) {
            return;
        }
        String deleteCache = this.getPageCache().get(KEY_DELETENODE);
        if (StringUtils.isBlank(deleteCache)) {
            return;
        }
        Map<String, Map<String, Object>> nodeMap = SerializationUtils.fromJsonString(deleteCache, Map.class);
        if (nodeMap == null || nodeMap.isEmpty()) {
            return;
        }
        Object parentId;
        Map<String, Map<String, Object>> curUpdateCacheMap = new HashMap<>(addNodeList.size());
        // The loop stops early once every id in addNodeList has been matched.
        for (Iterator<Map.Entry<String, Map<String, Object>>> it = nodeMap.entrySet().iterator(); !addNodeList.isEmpty()
            && it.hasNext();) {
            Map.Entry<String, Map<String, Object>> entry = it.next();
            String orgId = entry.getKey();
            if (addNodeList.contains(orgId)) { // 如果即将增加的节点id包含在删除节点的cache中，则在删除的cache中移除
                it.remove();
                addToViewNodeList.add(orgId);// 此次恢复的节点先加入至临时缓存
                addNodeList.remove(orgId); //从即将增加的节点cache中剔除
                // 判断父节点是否发生改变
                Map<String, Object> deletedNodeMap = entry.getValue(); // 此value是一个hash表
                parentId = deletedNodeMap.get("parentid"); //获取操作前父id
                // The recorded parent is compared as an object; an equal string means no move is
                // needed.
                if (bizViewParentId.equals(parentId)) { // 操作后父节点和操作前一样，不更新
                    continue;
                }
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("parentid", bizViewParentId);
                dataMap.put("text", deletedNodeMap.get("text"));
                curUpdateCacheMap.put(orgId, dataMap);
            }
        }
        // The removal map is written back even when no entry was taken out.
        this.getPageCache().put(KEY_DELETENODE, SerializationUtils.toJsonString(nodeMap)); // 更新已删除节点
        this.addNodeToUpdateCache(curUpdateCacheMap);// 添加更新cache，即被添加节点（在之前的已删除节点）又被编辑了
    }

    /**
     * 从add节点中移除已存在的节点
     * 
     * @param addNodeList
     * @param bizViewParentId
     */
    private void removeAddedNodeFromCache(List<String> addNodeList, String bizViewParentId) {
        // Drops ids already staged under the same parent, so they are not staged twice; an id
        // staged under a different parent is kept.
        if (addNodeList.isEmpty()) {
            return;
        }
        String addCache = this.getPageCache().get(KEY_ADDNODE);
        if (StringUtils.isBlank(addCache)) {
            return;
        }
        Map<String, Map<String, Object>> addCacheMap = SerializationUtils.fromJsonString(addCache, Map.class);
        if (addCacheMap == null || addCacheMap.isEmpty()) {
            return;
        }
        for (Iterator<Map.Entry<String, Map<String, Object>>> it = addCacheMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Map<String, Object>> entry = it.next();
            String orgId = entry.getKey();
            if (addNodeList.contains(orgId)) {
                // 判断父级是否相同
                Map<String, Object> addedNodeMap = entry.getValue();
                Object parentId = addedNodeMap.get("parentid");
                if (bizViewParentId.equals(parentId)) {
                    addNodeList.remove(orgId);
                }
            }
        }

    }

    /**
     * Merges new move entries into the cached move map; a later entry for the same id replaces the
     * earlier one.
     */
    private void addNodeToUpdateCache(Map<String, Map<String, Object>> curUpdateCacheMap) {
        if (curUpdateCacheMap.isEmpty()) {
            return;
        }
        String updateCache = this.getPageCache().get(KEY_UPDATENODE);
        Map<String, Map<String, Object>> updateCacheMap = null;
        if (StringUtils.isNotBlank(updateCache)) {
            updateCacheMap = SerializationUtils.fromJsonString(updateCache, Map.class);
        }
        if (updateCacheMap == null) {
            updateCacheMap = new HashMap<>();
        }
        updateCacheMap.putAll(curUpdateCacheMap);
        this.getPageCache().put(KEY_UPDATENODE, SerializationUtils.toJsonString(updateCacheMap));

    }

    /**
     * 判断是否可以删除树节点
     * 
     * @return
     */
    private boolean isDeleteAble() {
        // Checks that something is checked on the right, that a root is cached, that the user
        // holds the specific permission and that the root is not selected. It then gathers each
        // checked node with its loaded descendants and stages the removal. It returns true only
        // after staging, so the click proceeds.
        TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
        List<Map<String, Object>> selectedNodes = bizViewTree.getTreeState().getSelectedNodes();
        if (Utils.isListEmpty(selectedNodes)) {
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("请从%s树选择需要移除的成本中心", "QuickAddCostCenterFormPlugin_7",
                    "bd-assistant-formplugin", new Object[0]), this.getRightTreeViewTitle()));
            return false;
        }
        String schemaId = this.getCostCenterKey();
        TreeNode rootNode = this.getRootNodeFromCache(schemaId);
        if (rootNode == null) {
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("请从%s树选择需要移除的成本中心", "QuickAddCostCenterFormPlugin_7",
                    "bd-assistant-formplugin", new Object[0]), this.getRightTreeViewTitle()));
            return false;
        }
        // Asks for the current user's specific permission on the cost center entity with the two
        // ids given; without it the removal is refused.
        if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), // 是否有禁用权限
            "83bfebc8000037ac",
            ENTITY_COST_CENTER, "47160c2b000000ac")) {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("没有禁用操作权限，不允许移除成本中心", "QuickAddCostCenterFormPlugin_8", "bd-assistant-formplugin", new Object[0]));
            return false;
        }
        String nodeId;
        List<TreeNode> allDeleteNodeList = new ArrayList<>(selectedNodes.size());
        String rootId = rootNode.getId();
        boolean isDeleteRootNode = false;
        List<String> allDeleteNodeIds = new ArrayList<>(selectedNodes.size());
        for (Map<String, Object> nodeMap : selectedNodes) {
            nodeId = String.valueOf(nodeMap.get("id"));
            // Selecting the top-level center stops the whole removal with a hint.
            if (rootId.equals(nodeId)) {
                isDeleteRootNode = true;
                this.getView().showTipNotification(ResManager.loadKDString("一级成本中心不允许移除", "QuickAddCostCenterFormPlugin_9",
                    "bd-assistant-formplugin", new Object[0]));
                return false;
            }
            TreeNode treeNode = OrgTreeUtils.getNode(rootNode, nodeId);
            allDeleteNodeIds.add(nodeId); // 添加本身

            // A checked node that is not in the cached tree is not staged; only the UI removal
            // later applies to it.
            if (treeNode == null) { // 此节点没有在界面树加载
                continue;
            }
            allDeleteNodeList.add(treeNode);
            // Descendants are gathered depth-first, so the list holds each parent before its
            // children.
            this.findAllChildren(treeNode, allDeleteNodeList, allDeleteNodeIds);
        }

        // 从添加节点cache中移除已被移除的节点的数据
        this.updateCacheWhenDeleteNode(selectedNodes, rootNode, allDeleteNodeList, isDeleteRootNode);
        return true;
    }

    /**
     * 当要移除的树节点有缓存数据时，删除缓存数据
     * 
     * @param selectedNodes
     * @param rootNode
     * @param allDeleteNodeList
     * @param isDeleteRootNode
     */
    private void updateCacheWhenDeleteNode(List<Map<String, Object>> selectedNodes, TreeNode rootNode,
        List<TreeNode> allDeleteNodeList, boolean isDeleteRootNode) {
        // 已添加的删除
        this.deleteNodeFromAddCache(rootNode, allDeleteNodeList);
        // Order matters. Nodes staged for addition are dropped from the add map and from the list
        // first, then nodes staged for a move are dropped from the move map and the list. Only the
        // remaining nodes are recorded in the removal map.
        this.deleteNodeFromUpdateCache(rootNode, allDeleteNodeList);
        if (!allDeleteNodeList.isEmpty()) {
            // 已存在的，记录到删除节点中
            Map<String, Map<String, Object>> curDeleteCacheMap = new HashMap<>(allDeleteNodeList.size(), 0.75f);
            List<TreeNode> updateParentNodes = new ArrayList<>(allDeleteNodeList.size());
            for (TreeNode node : allDeleteNodeList) {
                String parentId = node.getParentid(); // 父id
                String nodeId = node.getId(); // id
                // The long number is kept in the record alongside id, parent and text.
                Map<String, Object> nodeMap = new HashMap<>();
                nodeMap.put("id", nodeId);
                nodeMap.put("parentid", parentId);
                nodeMap.put("text", node.getText());
                nodeMap.put("longnumber", node.getLongNumber());
                curDeleteCacheMap.put(nodeId,nodeMap);

                // Removing the node from the cached root also removes its children there.
                rootNode.deleteChildNode(nodeId);
                // 判断子节点是否被删除空，父节点需更新

                TreeNode parentNode = OrgTreeUtils.getNode(rootNode, node.getParentid());
                // A parent left with no children becomes a leaf in the UI.
                if (parentNode != null && Utils.isListEmpty(parentNode.getChildren())) {
                    parentNode.setChildren(null);
                    updateParentNodes.add(parentNode);
                }

            }
            String deleteCache = this.getPageCache().get(KEY_DELETENODE);
            Map<String, Map<String, Object>> deleteCacheMap = null;
            if (StringUtils.isNotBlank(deleteCache)) {
                deleteCacheMap = SerializationUtils.fromJsonString(deleteCache, Map.class);
            }
            if (deleteCacheMap == null) {
                deleteCacheMap = curDeleteCacheMap;
            } else {
                // Merged with earlier removals; a record for the same id overwrites the earlier
                // one.
                deleteCacheMap.putAll(curDeleteCacheMap);
            }
            this.getPageCache().put(KEY_DELETENODE, SerializationUtils.toJsonString(deleteCacheMap));// 保存移除缓存

            if (!updateParentNodes.isEmpty()) {
                TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);// 更新界面树节点
                bizViewTree.updateNodes(updateParentNodes);
            }

        }

        // Runs even when every node was only a staged addition or move.
        this.deleteNodeFromViewTree(rootNode, isDeleteRootNode);
    }

    /**
     * 删除界面上的节点
     * 
     * @param bizViewRootNode
     * @param isDeleteRootNode
     */
    private void deleteNodeFromViewTree(TreeNode bizViewRootNode, boolean isDeleteRootNode) {
        // Deletes the checked right-tree nodes from the cached root and the UI and saves the root
        // cache. It then sets the left tree to multi-select when a root still exists, or to
        // single-select otherwise.
        TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);// 删除树节点
        String schemaId = this.getCostCenterKey();
        if (isDeleteRootNode) {
            // Clearing the whole tree leaves a null root, whose save removes the root key.
            bizViewTree.deleteAllNodes();
            bizViewRootNode = null;
        } else {
            List<String> bizViewParentIds = bizViewTree.getTreeState().getSelectedNodeId(); // 获取移除节点
            // The checked ids are read again from the tree state; they are the same nodes
            // isDeleteAble processed.
            for (String nodeId : bizViewParentIds) { // 遍历每一个移除节点
                if (bizViewRootNode != null) {
                    bizViewRootNode.deleteChildNode(nodeId); // 在树缓存中移除此节点，会将子节点一并移除
                }
                bizViewTree.deleteNode(nodeId); // 在树界面上移除此节点，会将子节点一并移除
            }
        }
        this.updateRootNodeCache(schemaId, bizViewRootNode); // 重新更新缓存
        // 更新行政组织树的多选属性
        this.changeBizUnitTreeMulti(this.getRootNodeFromCache(schemaId) != null);
        this.enableAddNodeButton();
    }

    /**
     * 从新增节点中删除当前节点
     *
     * @param rootNode
     * @param allDeleteNodeList
     */
    private void deleteNodeFromAddCache(TreeNode rootNode, List<TreeNode> allDeleteNodeList) {
        // Removes nodes staged for addition from the add map and the cached tree, and redraws
        // parents left empty. It also takes those nodes out of allDeleteNodeList, so they are not
        // recorded as removals. The map is written back only when something matched; an emptied
        // map drops the key.
        String addCache = this.getPageCache().get(KEY_ADDNODE);
        if (StringUtils.isBlank(addCache)) {
            return;
        }
        Map<String, Map<String, Object>> addCacheMap = SerializationUtils.fromJsonString(addCache, Map.class);
        if (addCacheMap == null || addCacheMap.isEmpty()) {
            return;
        }
        int count = allDeleteNodeList.size();
        List<TreeNode> cacheNodeList = new ArrayList<>(count);
        List<TreeNode> updateParentNodes = new ArrayList<>(count);
        String nodeId;
        for (TreeNode node : allDeleteNodeList) {
            nodeId = node.getId(); // 遍历节点id
            // Keys are organization ids, which are also the node ids of staged nodes.
            if (addCacheMap.containsKey(nodeId)) { // 在新增节点缓存包含此id
                addCacheMap.remove(nodeId); // 从新增节点缓存中移除
                cacheNodeList.add(node);
                rootNode.deleteChildNode(nodeId);
                // 判断子节点是否被删除空，父节点需更新

                TreeNode parentNode = OrgTreeUtils.getNode(rootNode, node.getParentid());
                if (parentNode != null && Utils.isListEmpty(parentNode.getChildren())) {
                    parentNode.setChildren(null);
                    updateParentNodes.add(parentNode);
                }
            }
        }
        if (!updateParentNodes.isEmpty()) {
            TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);// 更新树节点
            bizViewTree.updateNodes(updateParentNodes);
        }

        if (cacheNodeList.isEmpty()) {
            return;
        }
        // 联动移除已删除的节点
        allDeleteNodeList.removeAll(cacheNodeList);

        if (addCacheMap != null && !addCacheMap.isEmpty()) { // 存在未添加的子节点
            this.getPageCache().put(KEY_ADDNODE, SerializationUtils.toJsonString(addCacheMap));
        } else {
            this.getPageCache().remove(KEY_ADDNODE);
        }
    }

    /**
     * 从更新缓存中删除当前节点
     * 
     * @param rootNode
     * @param allDeleteNodeList
     */
    private void deleteNodeFromUpdateCache(TreeNode rootNode, List<TreeNode> allDeleteNodeList) {
        // Same steps as deleteNodeFromAddCache, applied to the move map. Matched nodes leave both
        // the list and the map, and an emptied map drops the key.
        if (allDeleteNodeList.isEmpty()) { // 在之前已经从新增节点缓存中移除， 这里可能是空
            return;
        }
        String updateCache = this.getPageCache().get(KEY_UPDATENODE);
        if (StringUtils.isBlank(updateCache)) {
            return;
        }
        Map<String, Map<String, Object>> updateCacheMap = SerializationUtils.fromJsonString(updateCache, Map.class);
        if (updateCacheMap == null || updateCacheMap.isEmpty()) {
            return;
        }
        int count = allDeleteNodeList.size();
        List<TreeNode> cacheNodeList = new ArrayList<>(count);
        List<TreeNode> updateParentNodes = new ArrayList<>(count);
        String nodeId;
        for (TreeNode node : allDeleteNodeList) {
            nodeId = node.getId();
            if (updateCacheMap.containsKey(nodeId)) {
                updateCacheMap.remove(nodeId);
                cacheNodeList.add(node);
                rootNode.deleteChildNode(nodeId);
                // 判断子节点是否被删除空，父节点需更新

                TreeNode parentNode = OrgTreeUtils.getNode(rootNode, node.getParentid());
                if (parentNode != null && Utils.isListEmpty(parentNode.getChildren())) {
                    parentNode.setChildren(null);
                    updateParentNodes.add(parentNode);
                }
            }
        }
        if (!updateParentNodes.isEmpty()) {
            TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);// 更新树节点
            bizViewTree.updateNodes(updateParentNodes);
        }

        if (cacheNodeList.isEmpty()) {
            return;
        }
        // 联动移除已删除的节点
        allDeleteNodeList.removeAll(cacheNodeList);

        // 存在未更新的节点，则重新设置缓存
        if (updateCacheMap != null && !updateCacheMap.isEmpty()) {
            this.getPageCache().put(KEY_UPDATENODE, SerializationUtils.toJsonString(updateCacheMap));
        } else {
            this.getPageCache().remove(KEY_UPDATENODE);
        }
    }

    /*
     * 页面按钮点击时触发。
     */
    @Override
    public void click(EventObject evt) {
        // The two clear buttons uncheck every checked node of their own tree.
        Object src = evt.getSource();
        if (!(src instanceof Button)) {
            return;
        }
        Button clickButton = (Button)src;
        String itemKey = clickButton.getKey();
        switch (itemKey) {
        case "btn_uncheckunit": // 取消选中行政组织树
            TreeView bizUnitTree = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
            List<String> selectedUnitList = bizUnitTree.getTreeState().getSelectedNodeId();
            bizUnitTree.uncheckNodes(selectedUnitList);
            break;
        case "btn_uncheckview": // 取消选中成本中心树
            TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
            List<String> bizViewParentIds = bizViewTree.getTreeState().getSelectedNodeId();
            bizViewTree.uncheckNodes(bizViewParentIds);
            break;
        default:
            break;
        }
    }

    /**
     * Empties both search boxes when the cached trees are reused.
     */
    private void clearSearchText() {
        // 搜索行政组织文本框
        Search orgsearchap = (Search) this.getView().getControl("orgsearchap");
        if (orgsearchap != null) {
            orgsearchap.setSearchKey("");
        }
        // 搜索成本中心文本框
        Search viewsearchap = (Search) this.getView().getControl("viewsearchap");
        if (viewsearchap != null) {
            viewsearchap.setSearchKey("");
        }
    }

    public String getRightTreeViewTitle() {
        return ResManager.loadKDString("成本中心", "QuickAddCostCenterFormPlugin_10", "bd-assistant-formplugin", new Object[0]);
    }

    /**
     * Check events from the left tree go to the cascading check logic; events from any other tree
     * go to the cost center handler.
     */
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeView treeView = (TreeView)evt.getSource();
        String treeKey = treeView.getKey();
        if (AP_BIZ_UNIT_TREE.equals(treeKey)) {
            this.orgUnitTreeNodeCheck(evt);
        } else {
            this.orgViewTreeNodeCheck(evt);
        }

    }

    /**
     * 当是否包含下级节点，且选中节点时，
     *
     * @param evt
     */
    public void orgUnitTreeNodeCheck(TreeNodeCheckEvent evt) {
        // When cascading is on, checking a node checks its subtree, and unchecking unchecks the
        // node and its loaded descendants. A node already opened in the cache has its cached
        // descendants checked at once. Otherwise it is marked opened, its whole subtree is queried
        // by long number, and the result is added to the tree and checked.
        boolean isCheckChildren = (boolean)this.getModel().getValue(IS_CHECK_UNIT_CHILD);// 是否包含其下级节点
        // 不包含下级节点的情况下，就不把下级节点也选中
        if (!isCheckChildren) {
            return;
        }
        String schemaId = this.getLeftTreeViewSchema();

        TreeView treeView = (TreeView)evt.getSource();
        String treeKey = treeView.getKey();

        String nodeId = evt.getNodeId().toString();
        TreeNode rootNode = this.getRootNodeFromCache(schemaId);
        if (evt.getChecked()) {
            boolean isOpened = false;
            TreeNode nodeCache = OrgTreeUtils.getNode(rootNode, nodeId);
            if (nodeCache != null) {
                // A non-root node marked opened counts as loaded; so does the root once the
                // checked flag exists.
                if ((StringUtils.isNotBlank(nodeCache.getParentid())
                    || this.getPageCache().get(CACHE_ORG_UNIT_TREE_ROOTNODE_CHECKED) != null)
                    && nodeCache.getIsOpened()) {
                    isOpened = true;
                    List<TreeNode> allChildren = new ArrayList<>();
                    this.findAllChildren(nodeCache, allChildren, null);
                    treeView.checkNodes(allChildren);
                } else {
                    nodeCache.setIsOpened(true);
                    // The opened mark is saved first, because the subtree query re-reads the root
                    // from the cache and writes it back.
                    this.updateRootNodeCache(schemaId, rootNode);// 暂时先更新缓存树，后面重新获取并添加下级节点
                }
            }

            if (isOpened) {
                // The node itself is checked again after its descendants.
                TreeNode node = new TreeNode(evt.getParentNodeId().toString(), nodeId, "");
                treeView.checkNode(node);
            } else {
                // With isCheckChildren true and the node cached with a long number, every
                // descendant level comes back in one query.
                List<TreeNode> nodeList = this.queryViewTreeNodeChildren(treeKey, nodeId, schemaId, isCheckChildren);
                treeView.addNodes(nodeList);
                treeView.checkNodes(nodeList);
            }
        } else {
            // 把下级节点都设为未选状态
            TreeNode nodeCache = OrgTreeUtils.getNode(rootNode, nodeId);
            if (nodeCache != null) {
                List<TreeNode> allChildren = new ArrayList<>();
                findAllChildren(nodeCache, allChildren, null);
                // 下面的节点设为取消选中
                List<String> nodes = new ArrayList<>(allChildren.size() + 1);
                nodes.add(nodeId);
                for (TreeNode node : allChildren) {
                    nodes.add(node.getId());
                }
                treeView.uncheckNodes(nodes);
            }

        }

    }

    /**
     * Checking a cost center loads its whole subtree the first time; later checks of an opened
     * node only check the node again. Unchecking does nothing here, and descendants are never
     * checked.
     */
    public void orgViewTreeNodeCheck(TreeNodeCheckEvent evt) {
        boolean isCheckChildren = true;
        if (!isCheckChildren) {
            return;
        }
        if (!evt.getChecked()) {
            return;
        }

        TreeView treeView = (TreeView)evt.getSource();
        String treeKey = treeView.getKey();

        String nodeId = evt.getNodeId().toString();
        String schemaId = this.getCostCenterKey();

        TreeNode rootNode = this.getRootNodeFromCache(schemaId);
        boolean isOpened = false;
        if (rootNode != null) {
            TreeNode nodeCache = OrgTreeUtils.getNode(rootNode, nodeId);
            if (nodeCache != null) {
                // Same loaded test as in the left-tree handler, using the right tree's checked
                // flag.
                if ((StringUtils.isNotBlank(nodeCache.getParentid())
                    || this.getPageCache().get(CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED) != null)
                    && nodeCache.getIsOpened()) {
                    isOpened = true;
                } else {
                    nodeCache.setIsOpened(true);
                    this.updateRootNodeCache(schemaId, rootNode);// 暂时先更新缓存树，后面重新获取并添加下级节点
                }
            }
        }
        if (isOpened) {
            TreeNode node = new TreeNode(evt.getParentNodeId().toString(), nodeId, "");
            treeView.checkNode(node);
        } else {
            // Loaded nodes are added to the tree but not checked.
            List<TreeNode> nodeList = this.queryCostCenterTreeNodeChildren(treeKey, nodeId, schemaId, isCheckChildren);
            treeView.addNodes(nodeList);
        }

    }

    /**
     * 递归获取所有下级节点
     *
     * @param treeNode
     * @param allChildren
     * @param allDeleteNodeIds 不为空时同时收集下级节点id
     */
    private void findAllChildren(TreeNode treeNode, List<TreeNode> allChildren, List<String> allDeleteNodeIds) {
        // Depth-first, pre-order walk over the cached children. Example: A with children B (which
        // has child C) and D collects B, C, D in that order. When allDeleteNodeIds is not null,
        // the same ids are also collected there.
        List<TreeNode> children = treeNode.getChildren();
        if (Utils.isListEmpty(children)) {
            return;
        }
        for (TreeNode node : children) {
            allChildren.add(node);
            if (allDeleteNodeIds != null) {
                allDeleteNodeIds.add(node.getId());
            }
            this.findAllChildren(node, allChildren, allDeleteNodeIds);
        }
    }

    /* 树节点 */
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Lazy loading on expand: the left tree queries structure rows and the right tree queries
        // cost centers, each by direct parent.
        TreeView treeView = (TreeView)evt.getSource();
        String treeKey = treeView.getKey();
        String nodeId = evt.getNodeId().toString();
        switch (treeKey) {
        case AP_BIZ_UNIT_TREE:
            treeView.addNodes(this.queryViewTreeNodeChildren(treeKey, nodeId, this.getLeftTreeViewSchema()));
            break;
        case AP_BIZ_VIEW_TREE:
            treeView.addNodes(this.queryCostCenterTreeNodeChildren(treeKey, nodeId, this.getCostCenterKey()));
            break;
        default:
            break;
        }
    }

    /**
     * 初始化树形视图
     * 
     * @param treeKey
     * @param parentId
     * @param schemaId
     */
    public void initViewTree(String treeKey, String parentId, String schemaId) {
        // Left-tree counterpart of initCostCenterTree: it clears the tree, makes the first
        // top-level structure node the open root and adds that root's direct children.
        TreeView treeView = (TreeView) this.getControl(treeKey);
        TreeNode rootNode = this.initViewTreeRootNode(treeView, schemaId);
        if (rootNode == null) {
            if (AP_BIZ_VIEW_TREE.equals(treeKey)) {
                TreeView unitTreeView = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
                unitTreeView.setMulti(false);
            }
        } else {
            treeView.addNodes(this.queryViewTreeNodeChildren(treeKey, rootNode.getId(), schemaId));
        }
        // 取消复选框选中
        treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
    }

    /**
     * 取一级行政组织作为根节点，并查询子行政组织
     *
     * @param treeView
     * @param schemaId
     * @return
     */
    private TreeNode initViewTreeRootNode(TreeView treeView, String schemaId) {
        treeView.deleteAllNodes();
        if ("0".equals(schemaId)) {
            return null;
        }
        List<TreeNode> nodes = this.queryViewTreeNodeChildren(treeView.getKey(), "0", schemaId); // 父节点为0的是一级行政组织
        if (Utils.isListEmpty(nodes)) {
            return null;
        }
        // Rows are sorted by level, sort code and long number, so the first top-level node in that
        // order becomes the root.
        TreeNode rootNode = nodes.get(0);// rootNode
        rootNode.setParentid("");
        rootNode.setIsOpened(true);
        this.updateRootNodeCache(schemaId, rootNode);
        // 延迟加载根节点，触发查询子节点的事件
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        return rootNode;
    }

    /**
     * 行政组织组织节点
     * 
     * @param treeKey
     * @param parentId
     * @param schemaId
     * @return
     */
    public List<TreeNode> queryViewTreeNodeChildren(String treeKey, String parentId, String schemaId) {
        return this.queryViewTreeNodeChildren(treeKey, parentId, schemaId, false);
    }

    /**
     *
     * @param treeKey
     * @param parentId 上级id（如果是快速添加，获取的是根节点id）
     * @param schemaId 方案id（快速添加是01）
     * @param isCheckChildren
     * @return
     */
    public List<TreeNode> queryViewTreeNodeChildren(String treeKey, String parentId, String schemaId,
        boolean isCheckChildren) {
        // Loads structure rows of one view and turns them into left-tree nodes, attaching them to
        // the cached root like the cost center version. The schema id is parsed as a long, so only
        // numeric schema ids such as "01" are valid here.
        if ("0".equals(schemaId)) {
            return new ArrayList<>(0);
        }

        TreeNode rootNode = this.getRootNodeFromCache(schemaId);
        String selectFields =
            "org,isfreeze,org.enable enable,org.number number,org.name name,"
                + "parent,longnumber,isleaf,isctrlunit";
        QFilter viewFilter = new QFilter("view", "=", Long.parseLong(schemaId));
        // 是否显示停用节点
        boolean showDisableUnit = (boolean)this.getModel().getValue("showdisableunit"); // 模型得到是否显示禁用组织
        // The hidden-status filters are and-ed onto the view filter, so the leaf check below
        // applies them too.
        if (!showDisableUnit) {
            QFilter orgEnableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
            viewFilter = viewFilter.and(orgEnableFilter);
        }
        // 是否显示封存节点
        boolean showFreezeUnit = (boolean)this.getModel().getValue("showfreezeunit"); // 模型得到是否显示封存组织
        if (!showFreezeUnit) {
            QFilter orgEnableFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
            viewFilter = viewFilter.and(orgEnableFilter);
        }

        String longnumber = "";
        // Subtree mode by long number, as in the cost center query.
        if (isCheckChildren && rootNode != null) {
            TreeNode curNode = OrgTreeUtils.getNode(rootNode, parentId);  // 获取本节点
            if (curNode != null) {
                longnumber = curNode.getLongNumber(); // 获取此节点的长编码
            }
        }
        QFilter parentFilter = null;
        if (StringUtils.isBlank(longnumber)) { // 按父节点查询直接下级
            parentFilter = new QFilter("parent", "=", Long.parseLong(parentId));
        } else {
            // 表示长编码已经匹配到了最低层级
            if (longnumber.indexOf('!') == -1) { // 如果长编码是一级（它本身已经匹配到最低层级）这里就是-1
                // 清空缓存数据
                if (AP_BIZ_VIEW_TREE.equals(treeKey)) {
                    this.getPageCache().put(CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED, "");
                } else {
                    this.getPageCache().put(CACHE_ORG_UNIT_TREE_ROOTNODE_CHECKED, "");
                }
            }
            parentFilter = new QFilter("longnumber", "like", longnumber + "!" + "%");
        }
        QFilter[] filters = new QFilter[] {viewFilter, parentFilter};
        // The sort order keeps parents before children for the attachment step.
        DynamicObjectCollection orgStrucCol =
            QueryServiceHelper.query("bos_org_structure", selectFields, filters, "level,sortcode,longnumber");
        if (Utils.isListEmpty(orgStrucCol)) {
            return new ArrayList<>(0);
        }
        int count = orgStrucCol.size();
        List<TreeNode> nodeList = new ArrayList<>(count);

        // 获取缓存中已更新和已移除的节点
        List<String> newParentList = this.getUpdateCache(treeKey);
        List<String> deleteList = this.getDeleteCache(treeKey);

        String nodeId;
        String curParentId;
        boolean isBDControl = false;
        Map<String, TreeNode> notLeafNodeMap = new HashMap<>(count);
        List<Long> notLeafNodeIds = new ArrayList<>(count);
        for (DynamicObject strucObj : orgStrucCol) {
            // The node id is the organization id; staged additions and the add map therefore use
            // organization ids.
            nodeId = strucObj.getString("org");  // 组织id
            // Both lists are empty for the left tree, so no left row is skipped.
            if (newParentList.contains(nodeId) || deleteList.contains(nodeId)) { // 缓存区的点
                continue;
            }
            curParentId = strucObj.getString("parent"); // 父id
            String name = strucObj.getString("name");
            String number = strucObj.getString("number");
            String longNumber = strucObj.getString("longnumber");
            boolean isleaf = strucObj.getBoolean("isleaf"); // 是否叶子节点
            boolean isctrlunit = strucObj.getBoolean("isctrlunit");
            String showName = getShowName(name, number, strucObj.getBoolean("enable"), strucObj.getBoolean("isfreeze"));
            // 管控单元标识
            if (isBDControl && isctrlunit && AP_BIZ_VIEW_TREE.equals(treeKey)) {
                showName = showName + "（CU）";
            }
            TreeNode node = new TreeNode(curParentId, nodeId, showName);
            node.setLongNumber(longNumber);

            if (!isleaf) {
                node.setChildren(new ArrayList<>());
                if (!"0".equals(nodeId)) { // 如果不是根节点
                    notLeafNodeIds.add(Long.parseLong(nodeId));
                    notLeafNodeMap.put(nodeId, node);
                }
            }
            nodeList.add(node);
            if (rootNode != null && OrgTreeUtils.getNode(rootNode, nodeId) == null) {
                // rootNode已经添加了该非根节点，不再添加
                TreeNode parentNode = OrgTreeUtils.getNode(rootNode, curParentId);
                if (parentNode == null) { // 父节点还未添加
                    rootNode.addChild(node);
                } else {
                    parentNode.addChild(node);
                }
            }

        }

        // Uses the view, enable and freeze filters, so a parent whose children are all hidden
        // shows as a leaf.
        this.rebuildTreeNodeLeaf(notLeafNodeMap, notLeafNodeIds, viewFilter);

        if (rootNode != null) {
            this.updateRootNodeCache(schemaId, rootNode);
        }
        return nodeList;
    }

    /**
     * 重新设置树节点叶子节点
     * 
     * @param notLeafNodeMap
     * @param notLeafNodeIds
     * @param viewFilter
     */
    private void rebuildTreeNodeLeaf(Map<String, TreeNode> notLeafNodeMap, List<Long> notLeafNodeIds, QFilter viewFilter) {
        // 去除IsLeaf为否的子节点
        if (notLeafNodeIds.isEmpty()) {
            // Same leaf rebuild as for cost centers, run against structure rows of the view.
            return;
        }

        QFilter parentFilter = new QFilter("parent", "in", notLeafNodeIds);
        QFilter[] filters = new QFilter[] {viewFilter, parentFilter};

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "kd.bos.orgview.costcenter.QuickAddCostCenterFormPlugin.rebuildTreeNodeLeaf", "bos_org_structure", "parent",
                filters, "")) {
            if (ds.hasNext()) {
                for (Row row : ds) {
                    notLeafNodeMap.remove(row.getString("parent"));
                }
            }
        }

        for (TreeNode node : notLeafNodeMap.values()) {
            node.setChildren(null); // 没有下级，设为叶子节点
        }
    }

    /**
     * 获取添加上级节点
     * 
     * @param treeKey
     * @return
     */
    private List<String> getUpdateCache(String treeKey) {
        // Returns the ids in the move map, and only for the right tree key; other keys get an
        // empty list.
        List<String> nodeList = new ArrayList<>();
        if (AP_BIZ_VIEW_TREE.equals(treeKey)) {
            String cache = this.getPageCache().get(KEY_UPDATENODE);
            Map<String, Map<String, Object>> cacheMap = null;
            if (StringUtils.isNotBlank(cache)) {
                cacheMap = SerializationUtils.fromJsonString(cache, Map.class);
            }

            if (cacheMap == null || cacheMap.isEmpty()) {
                return nodeList;
            }
            for (String orgId : cacheMap.keySet()) {
                nodeList.add(orgId);
            }
        }
        return nodeList;
    }

    /**
     * 获取删除上级节点
     * 
     * @param treeKey
     * @return
     */
    private List<String> getDeleteCache(String treeKey) {
        // Returns the ids in the removal map, and only for the right tree key.
        List<String> nodeList = new ArrayList<>();
        if (AP_BIZ_VIEW_TREE.equals(treeKey)) {
            String cache = this.getPageCache().get(KEY_DELETENODE);
            Map<String, Map<String, Object>> cacheMap = null;
            if (StringUtils.isNotBlank(cache)) {
                cacheMap = SerializationUtils.fromJsonString(cache, Map.class);
            }

            if (cacheMap == null || cacheMap.isEmpty()) {
                return nodeList;
            }
            for (String orgId : cacheMap.keySet()) {
                nodeList.add(orgId);
            }
        }
        return nodeList;
    }

    /**
     * 从缓存中获取根节点
     * 
     * @return
     */
    public TreeNode getRootNodeFromCache(String schemaId) {
        // Routes by schema id: the left schema reads the left root key, and any other value reads
        // the right one. Each call returns a new copy, so changes persist only through
        // updateRootNodeCache.
        TreeNode rootNode = null;
        String rootNodeCache;
        if (this.getLeftTreeViewSchema().equals(schemaId)) {
            rootNodeCache = this.getPageCache().get(CACHE_ORG_UNIT_TREE_ROOTNODE);
            if (StringUtils.isNotBlank(rootNodeCache)) {
                rootNode = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
            }
        } else {
            rootNodeCache = this.getPageCache().get(CACHE_ORG_VIEW_TREE_ROOTNODE);
            if (StringUtils.isNotBlank(rootNodeCache)) {
                rootNode = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
            }
        }
        return rootNode;
    }

    /**
     * 更新树根节点缓存
     * 
     * @param schemaId
     * @param rootNode
     */
    public void updateRootNodeCache(String schemaId, TreeNode rootNode) {
        // A null root removes the key instead of storing anything, so getRootNodeFromCache later
        // returns null.
        String rootNodeView = "";
        if (this.getLeftTreeViewSchema().equals(schemaId)) {
            rootNodeView = CACHE_ORG_UNIT_TREE_ROOTNODE;
        } else {
            rootNodeView = CACHE_ORG_VIEW_TREE_ROOTNODE;
        }
        if (rootNode == null) {
            this.getPageCache().remove(rootNodeView);
        } else {
            this.getPageCache().put(rootNodeView, SerializationUtils.toJsonString(rootNode));
        }

    }

    /**
     * Rewrites the add map as a list ordered by each node's level in the cached right tree, so
     * addCostCenter creates a parent before any child that points at it. Each entry also gains
     * "id" and "level". Example: A is staged under an existing center and B under A; A has the
     * lower level, so the list is [A, B]. Entries on the same level keep the map's iteration
     * order.
     */
    private void sortAddedTreeNode(Map<String, Object> cacheMap, String addCache) {
        if (StringUtils.isBlank(addCache)) {
            return;
        }

        Map<String, Map<String, Object>> nodeMap = SerializationUtils.fromJsonString(addCache, Map.class);
        if (nodeMap == null || nodeMap.isEmpty()) {
            return;
        }
        String schemaId = getCostCenterKey();

        TreeNode rootNode = this.getRootNodeFromCache(schemaId);

        // 按层级重新排列添加顺序
        TreeMap<Integer, List<String>> levelMap = new TreeMap<>();
        int level;
        List<String> orgIds;
        for (Map.Entry<String, Map<String, Object>> nodeEntry : nodeMap.entrySet()) {
            String orgId = nodeEntry.getKey();
            // The level is asked of the cached root with a start value of 1; the TreeMap keeps
            // levels in ascending order.
            level = rootNode.getNodeLevel(orgId, 1);
            orgIds = levelMap.get(level);
            if (orgIds == null) {
                orgIds = new ArrayList<>();
                levelMap.put(level, orgIds);
            }
            orgIds.add(orgId);
        }
        List<Map<String, Object>> sortedNodeList = new ArrayList<>(nodeMap.size());
        Map<String, Object> orgMap;
        for (Map.Entry<Integer, List<String>> levelEntry : levelMap.entrySet()) {
            level = levelEntry.getKey();
            orgIds = levelEntry.getValue();
            for (String orgId : orgIds) {
                orgMap = nodeMap.get(orgId);
                orgMap.put("id", orgId);
                orgMap.put("level", level);
                sortedNodeList.add(orgMap);
            }
        }

        // Stored as a JSON list, the shape addCostCenter parses.
        cacheMap.put(KEY_ADDNODE, SerializationUtils.toJsonString(sortedNodeList));
    }

    /**
     * 更新中心节点
     */
    public void updateRightTreeView() {}

    /**
     * When beforeDoOperation has set the ischanged flag, returns {ischanged: true} to the parent
     * view. Otherwise it returns null and turns off the data-change check for closing.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String isChangedCache = this.getPageCache().get("ischanged");
        if (StringUtils.isBlank(isChangedCache)) {
            e.setCheckDataChange(false);
            this.getView().returnDataToParent(null);
        } else {
            Map<String, Object> returnData = new HashMap<>(1);
            returnData.put("ischanged", Boolean.TRUE);
            this.getView().returnDataToParent(returnData);
        }

    }

    /**
     * Clears the staging maps and the right tree's checked flag after a save. Both root caches are
     * kept, since addCostCenter has already written the updated right tree.
     */
    private void clearCache() {
        this.getPageCache().remove(KEY_ADDNODE);
        this.getPageCache().remove(KEY_UPDATENODE);
        this.getPageCache().remove(KEY_DELETENODE);
        this.getPageCache().remove(CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED);
    }

    /**
     * Schema id of the left tree, used for structure queries and to select the left root cache.
     */
    public String getLeftTreeViewSchema() {    
        return "01";  
    }

    /**
     * A new organization pattern re-checks the left tree. Toggling the disabled-center filter
     * rebuilds the right tree, and toggling the disabled or frozen organization filters rebuilds
     * the left tree. Rebuilds replace only the root caches; staged changes stay.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        if ("orgpattern".equals(proName)) {
            // Only the first entry of the change set is used.
            this.checkNodeByOrgPattern(e.getChangeSet()[0]);
        }
        if ("showdisablecenter".equals(proName)) {
            String schemaId = "costCenter";
            this.initCostCenterTree(AP_BIZ_VIEW_TREE, "0", schemaId);
        }
        if ("showdisableunit".equals(proName) || "showfreezeunit".equals(proName)) {
            this.initViewTree(AP_BIZ_UNIT_TREE, "0", "01");
        }
    }

    /**
     * 根据组织形态过滤出需要选择的节点
     * 
     * @param changeData
     */
    private void checkNodeByOrgPattern(ChangeData changeData) {
        // Unchecks the left tree first, then checks every view-"01" structure node whose
        // organization has one of the comma-separated patterns. Blank entries are dropped, so
        // "a,,b" gives ["a","b"]; a null or empty value leaves the tree unchecked.
        TreeView adminTreeView = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
        List<String> selectedUnitList = adminTreeView.getTreeState().getSelectedNodeId();
        adminTreeView.uncheckNodes(selectedUnitList);

        if (changeData == null) {
            return;
        }
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            return;
        }
        String[] patternArr = newValue.toString().split(",");
        List<String> patternList = new ArrayList<>(patternArr.length);
        for (String orgPattern : patternArr) {
            if (StringUtils.isNotBlank(orgPattern)) {
                patternList.add(orgPattern);
            }
        }
        if (patternList.isEmpty()) {
            return;
        }
        String selectFields = "id,org,org.name name,parent,longnumber"; // 组织架构信息
        QFilter orgpatternFilter = new QFilter("org.orgpattern", "in", patternList);
        QFilter viewFilter = new QFilter("view.number", "in", "01");
        QFilter[] filters = new QFilter[] {orgpatternFilter, viewFilter};
        DynamicObjectCollection orgStruCol =
            QueryServiceHelper.query("bos_org_structure", selectFields, filters, "longnumber");
        if (Utils.isListEmpty(orgStruCol)) {
            return;
        }

        // Missing ancestors are loaded before checking, so the nodes exist in the UI when they are
        // checked.
        this.queryParentNode(adminTreeView, orgStruCol);

        List<TreeNode> checkNodes = new ArrayList<>(orgStruCol.size());
        String parentId;
        String orgId, orgName;
        TreeNode curNode;
        for (DynamicObject strucObj : orgStruCol) {
            parentId = strucObj.getString("parent");
            orgId = strucObj.getString("org");
            orgName = strucObj.getString("name");
            // Minimal nodes carrying parent, organization id and name are enough to check them.
            curNode = new TreeNode(parentId, orgId, orgName);
            checkNodes.add(curNode);
        }
        adminTreeView.checkNodes(checkNodes);
    }

    /**
     * 查询父节点，并构建行政组织树
     * 
     * @param adminTreeView
     * @param orgStruCol
     * @return
     */
    private TreeNode queryParentNode(TreeView adminTreeView, DynamicObjectCollection orgStruCol) {
        // Makes sure every matched organization can be shown. For each one missing from the cached
        // left tree, all superior long numbers are gathered, and those structure rows are read
        // top-down by long number. For each row, the children of that node are loaded, or the
        // children of its parent when the node itself is not cached. Throws when the left root
        // cache is missing.
        TreeNode rootNode = this.getRootNodeFromCache("01"); // 参数，行政组织方案id
        if (rootNode == null) {
            throw new KDBizException(ResManager.loadKDString("获取行政组织根节点失败，请退出并重新打开当前页面", "QuickAddCostCenterFormPlugin_11",
                    "bd-assistant-formplugin", new Object[0]));
        }
        String nodeId;
        Set<String> parentLongnumbers = new HashSet<>();// 需要查询的上级长编码
        for (DynamicObject strucObj : orgStruCol) {
            nodeId = strucObj.getString("org");
            TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId); // 获取当前树中节点
            if (node == null) { // 当前树中没有
                String longnumber = strucObj.getString("longnumber");
                parentLongnumbers.addAll(OrgViewUtils.getAllSuperiorLongnumber(longnumber)); // 它的所有父级
            }
        }
        // 查询parentLongnumbers 需要构建的节点
        String selectFields = "id,org,parent,longnumber";
        QFilter orgpatternFilter = new QFilter("longnumber", "in", parentLongnumbers);
        QFilter viewFilter = new QFilter("view.number", "in", "01");
        QFilter[] filters = new QFilter[] {orgpatternFilter, viewFilter};
        DynamicObjectCollection parentOrgStruCol =
            QueryServiceHelper.query("bos_org_structure", selectFields, filters, "longnumber");
        if (Utils.isListEmpty(parentOrgStruCol)) {
            return rootNode;
        }
        List<String> addedParentIds = new ArrayList<>();
        String parentId;
        for (DynamicObject strucObj : parentOrgStruCol) {
            nodeId = strucObj.getString("org");
            TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
            if (node != null) {
                // addedParentIds keeps the children of each parent from being loaded twice.
                if(addedParentIds.contains(nodeId)){
                    continue;
                }
                adminTreeView.addNodes(this.queryViewTreeNodeChildren(AP_BIZ_UNIT_TREE, nodeId, this.getLeftTreeViewSchema()));
                addedParentIds.add(nodeId);
            } else {
                parentId = strucObj.getString("parent");
                if(addedParentIds.contains(parentId)){
                    continue;
                }
                adminTreeView.addNodes(this.queryViewTreeNodeChildren(AP_BIZ_UNIT_TREE, parentId, this.getLeftTreeViewSchema()));
                addedParentIds.add(parentId);
            }
            // Re-read because each children query wrote a newer tree into the cache, and later
            // rows must see the nodes it added.
            rootNode = this.getRootNodeFromCache("01");
        }
        return rootNode;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "saveview" operation of a DefaultEntityOperate is handled; anything else passes
        // through unchanged.
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (!(source instanceof kd.bos.entity.operate.DefaultEntityOperate)) {
            return;
        }
        DefaultEntityOperate oper = (DefaultEntityOperate)source;
        if (!"saveview".equals(oper.getOperateKey())) {
            return;
        }

        IPageCache pageCache = this.getPageCache();
        String deleteCache = pageCache.get(KEY_DELETENODE);
        String updateCache = this.getPageCache().get(KEY_UPDATENODE);
        String addCache = this.getPageCache().get(KEY_ADDNODE);

        // With all three staging maps empty, the save is cancelled with a hint.
        if (StringUtils.isBlank(deleteCache) && StringUtils.isBlank(addCache) && StringUtils.isBlank(updateCache)) {
            args.setCancel(true);
            this.getView().showTipNotification(
                ResManager.loadKDString("当前数据无变化，不需要执行保存", "QuickAddCostCenterFormPlugin_12", "bd-assistant-formplugin", new Object[0]));
            return;
        }
        // Set before the writes run; beforeClosed reports a change whenever this flag exists.
        this.getPageCache().put("ischanged", "1");
        // 对添加的节点进行排序处理
        Map<String, Object> cacheMap = new HashMap<>(3);
        // The removal and move maps pass through as JSON maps, while the add map is converted to a
        // level-ordered list.
        cacheMap.put(KEY_DELETENODE, deleteCache);
        cacheMap.put(KEY_UPDATENODE, updateCache);
        this.sortAddedTreeNode(cacheMap, addCache);

        // Delete, add and update run in one transaction; an exception or a false return from
        // addCostCenter or updateCostCenter cancels the operation and marks it for rollback, so a
        // half-applied save (disabled centers, parents flagged non-leaf) never persists.
        try (TXHandle txHandle = TX.required()) { // 事务
            // Removed centers are disabled first, then new centers are created, then moves are
            // applied.
            try {
                // 先禁用
                this.disableCostCenter(cacheMap);
                // 新增
                Map<String, String> tipMap = new HashMap<>(2);
                // tipMap carries a message only when addCostCenter fills it; a false result always
                // cancels and rolls back.
                if (!this.addCostCenter(cacheMap, tipMap)) {
                    if (tipMap != null && tipMap.size() > 0) {
                        this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("保存失败。%s", "QuickAddCostCenterFormPlugin_13", "bd-assistant-formplugin",
                                new Object[0]), tipMap.get("tip")));
                    }
                    args.setCancel(true);
                    txHandle.markRollback();
                    return;
                }

                // A false result comes with its own notification from updateCostCenter.
                if (!this.updateCostCenter(cacheMap)) {
                    args.setCancel(true);
                    txHandle.markRollback();
                }
            } catch (Exception e) {
                String cancelMessage = String.format(
                    ResManager.loadKDString("新成本中心处理出现异常：%s", "QuickAddCostCenterFormPlugin_14", "bd-assistant-formplugin", new Object[0]),
                    e.getMessage());
                QuickAddCostCenterFormPlugin.log.error(cancelMessage, e);
                getView().showErrorNotification(cancelMessage);
                args.setCancel(true);
                txHandle.markRollback();
            }
        }

    }

    /**
     * 禁用已移除的成本中心
     * 
     * @param cacheMap
     * @return
     */
    private boolean disableCostCenter(Map<String, Object> cacheMap) {
        // Loads every center in the removal map and saves it with enable "0", the current user as
        // disabler and modifier, and the current time. Nothing is deleted, and it returns true in
        // every path.
        String cache = (String)cacheMap.get(KEY_DELETENODE);
        if (StringUtils.isBlank(cache)) {
            return true;
        }
        Map<String, Map<String, Object>> nodeMap = SerializationUtils.fromJsonString(cache, Map.class);
        if (nodeMap == null || nodeMap.isEmpty()) {
            return true;
        }
        // 分解id
        List<Long> ids = new ArrayList<>(nodeMap.size());
        for (String id : nodeMap.keySet()) {
            ids.add(Long.parseLong(id));
        }

        String selectProperties = "id,enable,disabler,disabledate,modifier,modifytime";
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] filters = new QFilter[] {idFilter};

        DynamicObject[] costCenterArr = BusinessDataServiceHelper.load(ENTITY_COST_CENTER, selectProperties, filters);
        if (costCenterArr == null || costCenterArr.length == 0) {
            return true;
        }

        Date currentDate = new Date();
        String currentUserId = RequestContext.get().getUserId();

        for (DynamicObject costCenterObj : costCenterArr) {
            costCenterObj.set("enable", "0");

            costCenterObj.set("disabler", currentUserId);
            costCenterObj.set("disabledate", currentDate);
            costCenterObj.set("modifier", currentUserId);
            costCenterObj.set("modifytime", currentDate);
        }

        SaveServiceHelper.save(costCenterArr);
        return true;
    }

    /**
     * 新建成本中心
     * 
     * @param cacheMap
     * @param tipMap
     * @return
     */
    private boolean addCostCenter(Map<String, Object> cacheMap, Map<String, String> tipMap) {
        // Creates one cost center and one source row per staged organization, in list order. It
        // then swaps the staged organization nodes in the cached and displayed right tree for
        // nodes keyed by the new cost center ids. It returns false when a node's parent center
        // cannot be found; by then this method has saved only the non-leaf flags written by
        // getParentCostCenter.
        String cache = (String)cacheMap.get(KEY_ADDNODE);
        if (StringUtils.isBlank(cache)) {
            return true;
        }
        List<Map<String, Object>> nodeList = SerializationUtils.fromJsonString(cache, List.class);

        if (nodeList == null || nodeList.isEmpty()) {
            return true;
        }
        List<DynamicObject> costCenterList = new ArrayList<>(nodeList.size());
        DynamicObject costCenter = null;
        String parentID = null;
        DynamicObject parentCostCenter = null; // 表bos_costcenter

        String adminOrgID = null;
        DynamicObject adminOrg = null; // 表bos_org
        List<DynamicObject> costCenterSourceList = new ArrayList<>(nodeList.size());
        DynamicObject costCenterSource = null;

        List<Long> nodeIdList = new ArrayList<>(nodeList.size());
        List<Long> parentIdList = new ArrayList<>(nodeIdList.size());
        for (Map<String, Object> node : nodeList) {//nodeList是得到自已id和父id
            nodeIdList.add(Long.parseLong(node.get("id").toString()));// id
            Object parentId = node.get("parentid");
            if (StringUtils.isNotBlank(parentId)) {
                // Parent ids may be saved cost center ids or organization ids staged in the same
                // batch. An organization id is resolved once that organization's new center has
                // been put into parentCostCenterMap under its organization id.
                parentIdList.add(Long.parseLong(parentId.toString())); // 获取父id
            }
        }
        TreeNode rootNode = this.getRootNodeFromCache(this.getCostCenterKey());// 根节点

        // 获取组织
        Map<String, DynamicObject> orgMap = this.getOrg(nodeIdList);// key为组织id，值为组织数据
        // 获取组织单元职责
        Map<String, Long> orgDutyMap = this.getOrgDuty(nodeIdList);
        // 获取上级成本中心
        Map<String, DynamicObject> parentCostCenterMap = this.getParentCostCenter(parentIdList);// key为id，之后会把新添加的成本中心也放入
        ORM orm = ORM.create();
        // Insertion order follows the sorted list, so the later tree update handles parents before
        // their children.
        Map<String, TreeNode> newNodeMap = new LinkedHashMap<>(nodeList.size(), 0.75f);// 存储节点map，按添加（层级）顺序
        Map<String, String> dealNodes = new HashMap<>(16);
        // 获取可以使用的编码
        String[] numberArr =
            CodeRuleServiceHelper.getBatchNumber(ENTITY_COST_CENTER,
                BusinessDataServiceHelper.newDynamicObject(ENTITY_COST_CENTER), "", nodeList.size());
        int numberIndex = 0;
        // One id is allocated per staged entry; the index advances only for entries that produce a
        // center.
        long[] ids = orm.genLongIds(ENTITY_COST_CENTER, nodeList.size()); // 分配id
        int index = 0;
        boolean isCheckPass = true;
        StringBuilder tipSb = new StringBuilder();
        String longNumberDML = CostCenterTreeUtils.getLongNumberDML();
        String number;
        String name;
        String parentCostCenterId;
        String longnumber;
        String fullname;
        int level;
        for (Map<String, Object> node : nodeList) {  // nodeList得到id和父id
            adminOrgID = (String)node.get("id");
            adminOrg = orgMap.get(adminOrgID);
            if (adminOrg == null) {
                continue;
            }
            boolean isAccountingOrg = OrgUnitServiceHelper.checkOrgFunction(Long.parseLong(adminOrgID), "10"); // 是否为核算组织
            number = "";
            // Batch numbers are used in order; once they run out, or when none came back, the
            // organization's own number is used.
            if (numberArr != null && numberArr.length > numberIndex) {
                number = numberArr[numberIndex++];
            } else {
                number = adminOrg.getString("number");
            }
            name = adminOrg.getString("name");
            // 确定父节点是否存在
            parentID = (String)node.get("parentid");
            parentCostCenter = parentCostCenterMap.get(parentID); // 获取父中心
            // Only the node whose id equals the cached right root id may lack a parent; it becomes
            // a level-1 center.
            if (parentCostCenter == null && !adminOrgID.equals(rootNode.getId())) { // 上级成本中心不存在且不是根节点时，添加失败
                this.getView().showTipNotification(
                    String.format(
                        ResManager.loadKDString("%s：无法获取上级成本中心，添加失败", "QuickAddCostCenterFormPlugin_15", "bd-assistant-formplugin", new Object[0]),
                        name));
                return false;
            }

            // 赋值
            parentCostCenterId = "";
            longnumber = number;
            fullname = name;
            level = 1;
            if (parentCostCenter != null) {
                parentCostCenterId = parentCostCenter.getString("id");
                // Example: parent long number "S", the separator from getLongNumberDML and number
                // "S01" give "S" + separator + "S01"; a parent on level 2 gives level 3.
                longnumber = parentCostCenter.getString("longnumber") + longNumberDML + number;
                fullname = parentCostCenter.getString("fullname") + longNumberDML + name;
                level = parentCostCenter.getInt("level") + 1;
                parentCostCenter.set("isleaf", Boolean.FALSE);

                // newNodeMap is keyed by new center ids. When the parent was created in this
                // batch, its node gets a children list so it shows an expander.
                TreeNode costCenterParentNode = newNodeMap.get(parentCostCenterId);
                if (costCenterParentNode != null) {
                    costCenterParentNode.setChildren(new ArrayList<>());
                }
            }
            costCenter = BusinessDataServiceHelper.newDynamicObject(ENTITY_COST_CENTER);

            long id = ids[index];
            index++;
            costCenter.set("id", id);// id
            costCenter.set("masterid", id);// id
            costCenter.set("number", number);// 编码
            costCenter.set("name", adminOrg.get("name"));// 名称
            if (isAccountingOrg) {
                costCenter.set("accountorg", Long.parseLong(adminOrgID));
            } else {
                // 获取核算组织，不是核算组织的，去它的上级找
                long accountOrg = getAccountOrg(Long.parseLong(adminOrgID), 1);
                costCenter.set("accountorg", accountOrg);
            }
            costCenter.set("parent", parentCostCenter);// 父成本中心
            costCenter.set("longnumber",longnumber);// 长编码
            costCenter.set("fullname", fullname);// 名称全称
            costCenter.set("level", level);
            // 职责
            if (orgDutyMap.get(adminOrgID) != null) {
                costCenter.set("orgduty", orgDutyMap.get(adminOrgID));
            } else {// 给默认值
                // The duty defaults to 1 when the organization has no duty relation.
                costCenter.set("orgduty", 1L);
            }

            // Called with true for new centers here; updateCostCenter calls it with false for
            // existing ones.
            OrgManagerUtils.genCommonField(costCenter, true);
            costCenterList.add(costCenter);
            // Keyed by organization id, so a staged child whose parentid is this organization
            // finds the new center.
            parentCostCenterMap.put(adminOrgID, costCenter);
            // 成本中心数据源
            costCenterSource = BusinessDataServiceHelper.newDynamicObject(ENTITY_COST_CENTER_SOURCE);
            costCenterSource.set("fseq", 1);// 序号
            costCenterSource.set("costcenter", costCenter);// 所属成本中心
            costCenterSource.set("sourcetype", ADMIN_SOURCE_TYPE_ID);// 数据来源类型：行政组织
            costCenterSource.set("data", adminOrgID);// 行政组织id

            costCenterSourceList.add(costCenterSource);// 添加源值

            String nodeId = Long.toString(id);
            // Maps each new center id to the organization id whose staged node it replaces.
            dealNodes.put(nodeId, adminOrgID);// 给界面更新缓存作准备

            TreeNode costCenterNode = new TreeNode(parentCostCenterId, nodeId, getShowName(name, number, true, false));
            costCenterNode.setLongNumber(longnumber);
            newNodeMap.put(nodeId, costCenterNode);
        }
        if (!isCheckPass) {
            tipMap.put("tip", tipSb.toString());
            return false;
        }
        // 保存成本中心
        SaveServiceHelper.save(costCenterList.toArray(new DynamicObject[costCenterList.size()]));
        // 保存成本中心数据源
        SaveServiceHelper.save(costCenterSourceList.toArray(new DynamicObject[costCenterSourceList.size()]));
        TreeNode parentNode;
        String deleteNodeId;
        // 更新cache
        List<TreeNode> addNodes = new ArrayList<>(newNodeMap.size());
        for (TreeNode costCenterNode : newNodeMap.values()) {
            // The parent is looked up by its cost center id. A center with no parent, or with a
            // parent missing from the cache, is attached to the root, and deleteChildNode is
            // called with the organization id on that same node.
            parentNode = OrgTreeUtils.getNode(rootNode, costCenterNode.getParentid()); // 获取其父节点
            // 获取被替换的行政组织节点id
            deleteNodeId = dealNodes.get(costCenterNode.getId());
            if (StringUtils.isEmpty(deleteNodeId)) {
                continue;
            }
            if (parentNode == null) {
                rootNode.addChild(costCenterNode);
                rootNode.deleteChildNode(deleteNodeId);
            } else {
                parentNode.addChild(costCenterNode);
                parentNode.deleteChildNode(deleteNodeId);
            }
            addNodes.add(costCenterNode); // 待添加到界面的节点
        }
        // 更新缓存
        this.updateRootNodeCache(this.getCostCenterKey(), rootNode);
        // 更新界面
        TreeView bizViewTree = (TreeView)this.getControl(AP_BIZ_VIEW_TREE);
        // Staged organization nodes are removed from the UI before the new center nodes are added.
        bizViewTree.deleteNodes(new ArrayList<>(dealNodes.values()));
        bizViewTree.addNodes(addNodes);
        return true;
    }

    /**
     * 获取组织
     * 
     * @return
     */
    private Map<String, DynamicObject> getOrg(List<Long> orgList) {
        // Keys become strings, so lookups by the organization id strings of the add list work.
        QFilter orgFilter = new QFilter("id", "in", orgList);
        QFilter[] filters = new QFilter[] {orgFilter};
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", filters);

        if (orgObjMap == null || orgObjMap.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, DynamicObject> orgMap = new HashMap<>(orgObjMap.size());
        for (Map.Entry<Object, DynamicObject> entry : orgObjMap.entrySet()) {
            orgMap.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return orgMap;
    }

    /**
     * Maps organization id to duty id; for an organization with several duty relations, the last
     * one iterated wins. Relations missing either reference are skipped.
     */
    private Map<String, Long> getOrgDuty(List<Long> orgList) {
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter[] filters = new QFilter[] {orgFilter};
        Map<Object, DynamicObject> orgDutyObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_dutyrelation",
            filters);
        if (orgDutyObjMap == null || orgDutyObjMap.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, Long> orgDutyMap = new HashMap<>(orgDutyObjMap.size());
        DynamicObject orgObj, orgDutyObj;

        for (DynamicObject dutyObj : orgDutyObjMap.values()) {
            orgObj = dutyObj.getDynamicObject("org");
            orgDutyObj = dutyObj.getDynamicObject("orgduty");
            if (orgObj == null || orgDutyObj == null) {
                continue;
            }
            orgDutyMap.put(orgObj.getString("id"), orgDutyObj.getLong("id"));
        }
        return orgDutyMap;
    }

    /**
     * Loads the given centers, marks each one non-leaf and saves them at once, returning them
     * keyed by id string. The map holds only what the load returns.
     */
    private Map<String, DynamicObject> getParentCostCenter(List<Long> parentList) {
        Map<String, DynamicObject> parentCostCenterMap = new HashMap<>(parentList.size(), 0.75f);
        if (parentList.isEmpty()) {
            return parentCostCenterMap;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_COST_CENTER);
        DynamicObject[] parentObjArr =
            BusinessDataServiceHelper.load(parentList.toArray(new Object[parentList.size()]), type);
        if (parentObjArr == null || parentObjArr.length == 0) {
            // When nothing is loaded, the map is empty and every parent lookup fails.
            return new HashMap<>();
        }

        for (DynamicObject obj : parentObjArr) {
            // Every loaded parent is saved as non-leaf at once. This write happens inside the save
            // transaction, which rolls it back if a later step fails.
            obj.set("isleaf", Boolean.FALSE); // 不是叶子节点
            parentCostCenterMap.put(obj.getString("id"), obj);
        }
        // 保存
        SaveServiceHelper.save(parentObjArr);
        return parentCostCenterMap;
    }

    /**
     * 更新中心节点关系
     * 
     * @param cacheMap
     * @return
     */
    private boolean updateCostCenter(Map<String, Object> cacheMap) {
        // Applies the move map. For each moved center, the old parent's leaf flag is recomputed,
        // the new parent is loaded and saved as non-leaf, and the center gets the new parent, long
        // number, full name and level. Returns false with a hint when a new parent is not found.
        String cache = (String)cacheMap.get(KEY_UPDATENODE);
        if (StringUtils.isBlank(cache)) {
            return true;
        }
        Map<String, Map<String, Object>> nodeMap = SerializationUtils.fromJsonString(cache, Map.class);
        if (nodeMap == null || nodeMap.isEmpty()) {
            return true;
        }
        List<Object> nodeIdList = new ArrayList<>(10);
        List<Long> newParentIdList = new ArrayList<>(10);

        Map<String, String> parentMap = new HashMap<>(16, 0.75f);
        String id;
        String parentId;
        for (Map.Entry<String, Map<String, Object>> entry : nodeMap.entrySet()) {
            id = entry.getKey();
            // Every entry needs a numeric parentid; otherwise parsing throws, and the catch in
            // beforeDoOperation cancels and rolls back the save.
            parentId = String.valueOf(entry.getValue().get("parentid"));
            nodeIdList.add(id);
            newParentIdList.add(Long.parseLong(parentId));
            parentMap.put(id, parentId);
        }
        // 更新以前的父节点的叶子字段属性
        this.updateOldParent(nodeIdList);

        Map<String, DynamicObject> parentCostCenterMap = this.getParentCostCenter(newParentIdList);

        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_COST_CENTER);
        DynamicObject[] costCenterObjArr =
            BusinessDataServiceHelper.load(nodeIdList.toArray(new Object[nodeIdList.size()]), type);
        if (costCenterObjArr == null || costCenterObjArr.length == 0) {
            return true;
        }
        String parentID = null;
        DynamicObject parentCostCenter = null;
        String number, name, longnumber, longNumberDML, fullname;
        int level;
        longNumberDML = CostCenterTreeUtils.getLongNumberDML();
        for (DynamicObject costCenterObj : costCenterObjArr) {
            id = costCenterObj.getString("id");
            number = costCenterObj.getString("number");
            name = costCenterObj.getString("name");
            parentID = parentMap.get(id);
            parentCostCenter = parentCostCenterMap.get(parentID);
            if (parentCostCenter == null) {
                getView().showTipNotification(
                    String.format(
                        ResManager.loadKDString("%s：无法获取上级成本中心，添加失败", "QuickAddCostCenterFormPlugin_15", "bd-assistant-formplugin", new Object[0]),
                        name));
                return false;
            }
            costCenterObj.set("parent", parentCostCenter);
            // 赋值
            longnumber = parentCostCenter.getString("longnumber") + longNumberDML + number;
            fullname = parentCostCenter.getString("fullname") + longNumberDML + name;
            level = parentCostCenter.getInt("level") + 1;

            costCenterObj.set("longnumber", longnumber);// 长编码
            costCenterObj.set("fullname", fullname);// 名称全称
            costCenterObj.set("level", level);

            OrgManagerUtils.genCommonField(costCenterObj, false);
        }

        SaveServiceHelper.save(costCenterObjArr);
        return true;
    }

    /**
     * 更新老上级节点
     * 
     * @param nodeIdList
     */
    private void updateOldParent(List<Object> nodeIdList) {
        // Recomputes isleaf for the current parents of the moved centers. A parent found in the
        // cached right tree is a leaf when its cached children are empty. Otherwise the database
        // is asked whether the parent has a child outside the moved set. The values are written as
        // 1 or 0.
        List<String> oldParentIds = new ArrayList<>(nodeIdList.size());
        QFilter idFilter = new QFilter("id", "in", nodeIdList);
        QFilter[] filters = new QFilter[] {idFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "kd.bos.orgview.costcenter.QuickAddCostCenterFormPlugin.updateOldParent", ENTITY_COST_CENTER, "parent", filters,
                "")) {
            for (Row row : ds) {
                oldParentIds.add(row.getString("parent"));
            }
        }

        if (oldParentIds.isEmpty()) {
            return;
        }

        MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_COST_CENTER);
        DynamicObject[] parentObjArr =
            BusinessDataServiceHelper.load(oldParentIds.toArray(new Object[oldParentIds.size()]), type);
        if (parentObjArr == null || parentObjArr.length == 0) {
            return;
        }
        TreeNode rootNode = this.getRootNodeFromCache(this.getCostCenterKey());
        List<String> loadedParentList = new ArrayList<>(parentObjArr.length);
        List<String> isLeafParentList = new ArrayList<>(parentObjArr.length);

        for (Object oldParentId : oldParentIds) {
            TreeNode oldParentNode = OrgTreeUtils.getNode(rootNode, oldParentId.toString()); // 根据id获取本身node
            if (oldParentNode == null) {
                continue;
            }
            String nodeId = oldParentNode.getId();
            loadedParentList.add(nodeId);
            // Moved nodes hang under their new parent in the cached tree, so the old parent's
            // cached children no longer include them.
            if (Utils.isListEmpty(oldParentNode.getChildren())) { // 判断本节点是否有子节点
                isLeafParentList.add(nodeId); // 叶子节点list
            }
        }
        QFilter[] qFilters;
        Map<String, Integer> sameParentMap = new HashMap<>();
        String id;
        int isLeaf;
        for (DynamicObject obj : parentObjArr) {
            id = obj.getString("id");
            if (loadedParentList.contains(id)) { // 缓存树中存在该上级节点
                if (isLeafParentList.contains(id)) { // id是叶子节点的list包含此id
                    obj.set("isleaf", 1);  // 1为叶子节点
                } else {
                    obj.set("isleaf", 0);
                }
            } else {  // 缓存树没有查到
                // sameParentMap caches the answer per parent id, so a parent reached more than
                // once is queried only once.
                Integer val = sameParentMap.get(id); // 查询过的节点不用再查询
                if (val != null) {
                    obj.set("isleaf", val);
                } else {
                    // Excluding the moved ids counts only children that stay under this parent.
                    QFilter idNotInFilter = new QFilter("id", "not in", nodeIdList); // id不在将会更改的id list
                    QFilter parentFilter = new QFilter("parent", "=", id); // 父节点为此id的
                    qFilters = new QFilter[] {idNotInFilter, parentFilter};
                    isLeaf = 1;
                    if (QueryServiceHelper.exists(ENTITY_COST_CENTER, qFilters)) { // 是否数据库查询有结果
                        isLeaf = 0; // 不是叶子节点
                    }
                    obj.set("isleaf", isLeaf);
                    sameParentMap.put(id, isLeaf);// 记录已查询的父节点isleaf属性值
                }
            }
        }
        SaveServiceHelper.save(parentObjArr);
    }

    /**
     * 在执行操作后，刷新中心树
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Runs only after a successful operation; a failed or cancelled save keeps every staging
        // map so the user can retry.
        OperationResult opResult = evt.getOperationResult();
        if (opResult == null || !opResult.isSuccess()) {
            return;
        }
        String operateKey = evt.getOperateKey();
        if ("saveview".equals(operateKey)) {
            // At least one success id is required before the form is reset.
            List<Object> idList = opResult.getSuccessPkIds();
            if (Utils.isListEmpty(idList)) {
                return;
            }
            // 更新中心树
            this.updateRightTreeView();
            // Clears the staging maps, then resets the data-changed mark so closing does not
            // prompt.
            this.clearCache();
            // 清除数据变更标记
            this.getModel().setDataChanged(false);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "QuickAddCostCenterFormPlugin_17", "bd-assistant-formplugin", new Object[0]));
        }

    }


}
