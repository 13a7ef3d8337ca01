/*
 * Base tree-list plugin that builds its tree lazily from node-type models supplied by subclasses.
 * The three abstract hooks declare the node types, load a node's child references and build the
 * bill-list filter for a selected node. The node types are checked once at initialize and fail
 * fast on bad configuration. When a node is expanded or refreshed, its cached children are reused
 * unless a one-shot page-cache flag forces a reload. Clicking a node resets the list to its first
 * page, refreshes it and marks the node's whole subtree as closed. The bill-list filter is always
 * replaced by the subclass filter for the clicked node.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bd.assistant.plugin.model.TreeNodeModel;
import kd.bd.assistant.plugin.model.TreeNodeRefModel;
import kd.bd.assistant.plugin.model.TreeNodeTypeModel;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

public abstract class AbstractFinTreeListPlugin extends StandardTreeListPlugin {
    /**
     * Search depth passed to TreeNode.getTreeNode. Nodes nested deeper than this are not found by
     * id lookups.
     */
    public static final int MAX_LEVEL = 99;
    private static final String PROJECT_NAME = "bos-bd-formplugin";
    /**
     * Holds fully qualified operation class names. Matching in beforeDoOperation is by exact class
     * name, so a subclass of a listed operation does not trigger a forced refresh.
     */
    protected static final Set<String> FORCE_REFRESH_TREE_OP_LIST;

    public static final String KEY_FORCE_REFRESH = "key_forece_refresh";

    public AbstractFinTreeListPlugin() {
    }

    public void initialize() {
        super.initialize();
        // Runs the node-type checks before the view is built, so a misconfigured subclass throws
        // at initialize rather than while loading nodes.
        this.checkNodeType();
    }

    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap11", "flexpanel_treebtn"});
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opClzName = args.getSource().getClass().getName();
        // A listed operation only sets the force-refresh flag and moves the current node to root,
        // without refreshing the view itself. The operation's own refresh then reloads the
        // children.
        if (FORCE_REFRESH_TREE_OP_LIST.contains(opClzName)) {
            this.forceRefreshTree(false);
        }

    }

    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeNode currNode = this.getNodeById(e.getNodeId());
        // The flag is read here and cleared once children are loaded, so only the next refresh
        // after forceRefreshTree discards cached children.
        boolean forceRefreshNode = this.getPageCache().get("key_forece_refresh") != null;
        e.setChildNodes(this.loadChildTreeNode(currNode, forceRefreshNode));
        if (forceRefreshNode) {
            this.getPageCache().remove("key_forece_refresh");
        }

    }

    /**
     * Pass true to also refresh the view right away. False only arms the flag for a refresh the
     * caller expects to happen anyway.
     */
    protected void forceRefreshTree(boolean refresh) {
        this.getPageCache().put("key_forece_refresh", "true");
        // Resetting the current node to root means the forced reload starts at the top of the tree
        // and not at a node that may no longer exist.
        this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
        if (refresh) {
            this.getTreeListView().refresh();
        }

    }

    /**
     * Returns cached children when present and no forced reload is requested. It returns null for
     * node types declared as LEAF, and otherwise asks the subclass for child references and turns
     * them into TreeNodes.
     */
    private List<TreeNode> loadChildTreeNode(TreeNode currNode, boolean discardCache) {
        TreeNode root = this.getTreeModel().getRoot();
        TreeNodeModel treeNodeModel = new TreeNodeModel(currNode, root, this.getTreeNodeTypeList());
        List<TreeNode> childList;
        // An empty children list does not count as a cache. Nodes created as expandable with an
        // empty list therefore load from the subclass on first expansion.
        if (currNode.getChildren() != null && !currNode.getChildren().isEmpty() && !discardCache) {
            childList = currNode.getChildren();
        } else if (TreeNodeTypeModel.LeafMode.LEAF == treeNodeModel.getLeafMode()) {
            childList = null;
        } else {
            List<TreeNodeRefModel> list = this.loadTreeNodeList(treeNodeModel);
            childList = this.transferTreeNodeList(treeNodeModel, list);
        }

        return childList;
    }

    /**
     * Depth-first, pre-order collection that includes the node itself, so a node with two leaf
     * children gives a list of three. A null node gives an empty list, and null children are
     * skipped.
     */
    protected List<TreeNode> getChildTreeNode(TreeNode node) {
        List<TreeNode> nodeList = new ArrayList();
        if (node != null) {
            nodeList.add(node);
            List<TreeNode> children = node.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                children.stream().filter((v) -> {
                    return null != v;
                }).forEach((o) -> {
                    nodeList.addAll(this.getChildTreeNode(o));
                });
            }
        }

        return nodeList;
    }

    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        // Children are queried before the list refresh and the subtree reset. super.treeNodeClick
        // runs last, after the subtree's opened flags are cleared.
        this.treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);
        this.refreshBillList();
        TreeNode currNode = this.getNodeById(nodeId);
        List<TreeNode> allChildrenNode = this.getChildTreeNode(currNode);

        // Every node in the clicked subtree is marked closed, so descendants expanded earlier are
        // not treated as open after the click.
        for (TreeNode childNode : allChildrenNode) {
            boolean isOpened = childNode.getIsOpened();
            if (isOpened) {
                childNode.setIsOpened(false);
            }
        }

        super.treeNodeClick(e);
    }

    public void expendTreeNode(TreeNodeEvent e) {
        super.expendTreeNode(e);
        String nodeId = e.getNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        // Looks up the node from root instead of calling getNodeById, but with the same depth
        // limit. An unknown id leaves the tree unchanged.
        TreeNode currNode = root.getTreeNode(nodeId, MAX_LEVEL);
        if (currNode != null) {
            currNode.setIsOpened(true);
            currNode.setExpend(true);
        }

    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // Cancelling the event drops the default tree filter, so the subclass filter added below
        // is the only node-based restriction.
        e.setCancel(true);
        TreeNode treeNode = this.getNodeById(e.getNodeId());
        TreeNodeModel nodeModel = new TreeNodeModel(treeNode, this.getTreeModel().getRoot(), this.getTreeNodeTypeList());
        QFilter qFilter = this.getBillListFilter(nodeModel);
        e.addQFilter(qFilter);
    }

    protected abstract List<TreeNodeTypeModel> getTreeNodeTypeList();

    protected abstract List<TreeNodeRefModel> loadTreeNodeList(TreeNodeModel nodeModel);

    protected abstract QFilter getBillListFilter(TreeNodeModel nodeModel);

    private void refreshBillList() {
        BillList billList = (BillList) this.getControl("billlistap");
        billList.getEntryState().setCurrentPageIndex(0);
        billList.refresh();
    }

    /**
     * Returns null for an empty or null reference list, which loadChildTreeNode passes on as "no
     * children". Each child id comes from the parent model, and each child's parent id is the
     * parent model's node id.
     */
    private List<TreeNode> transferTreeNodeList(TreeNodeModel pNodeModel, List<TreeNodeRefModel> childList) {
        if (CollectionUtils.isEmpty(childList)) {
            return null;
        } else {
            List<TreeNode> nodeList = new ArrayList(childList.size());

            for (TreeNodeRefModel treeNodeRef : childList) {
                TreeNodeTypeModel childNodeType = treeNodeRef.getNodeType();
                TreeNode node = new TreeNode();
                String nodeID = pNodeModel.generateChildNodeId(treeNodeRef);
                String nodeName = treeNodeRef.getNodeName();
                // A null name is shown as a localized placeholder text, so the node always has a
                // label.
                node.setText(nodeName == null ? ResManager.loadKDString("未命名", "AbstractFinTreeListPlugin_0", "bos-bd-formplugin", new Object[0]) : nodeName);
                node.setParentid(pNodeModel.getNodeId());
                node.setId(nodeID);
                // A child is a leaf if its node type says LEAF, or if the overridable
                // getNodeIsLeaf hook says so. Only non-leaf children get an empty children list.
                boolean isLeaf = childNodeType.getLeafMode() == TreeNodeTypeModel.LeafMode.LEAF || this.getNodeIsLeaf(treeNodeRef);
                if (!isLeaf) {
                    node.setChildren(new ArrayList());
                }

                nodeList.add(node);
            }

            return nodeList;
        }
    }

    protected TreeNodeModel getCurrentNodeModel() {
        TreeNode currNode = this.getCurrentNode();
        return new TreeNodeModel(currNode, this.getTreeModel().getRoot(), this.getTreeNodeTypeList());
    }

    protected TreeNode getCurrentNode() {
        Object currNodeId = this.getTreeModel().getCurrentNodeId();
        return this.getNodeById(currNodeId);
    }

    protected TreeNode getNodeById(Object nodeId) {
        TreeNode root = this.getTreeModel().getRoot();
        // The id is cast to String, so callers must pass string node ids.
        return root.getTreeNode((String) nodeId, MAX_LEVEL);
    }

    /**
     * By default, leafness comes only from the node type's LeafMode. Subclasses override this to
     * decide per node.
     */
    protected boolean getNodeIsLeaf(TreeNodeRefModel nodeRefModel) {
        return false;
    }

    /**
     * Enforces these rules on the declared types: the list is non-null; each name is non-empty,
     * free of '#' and '/', and unique; and each type has a parent. The first violation throws a
     * KDException with a localized message.
     */
    private void checkNodeType() {
        List<TreeNodeTypeModel> treeNodeTypeList = this.getTreeNodeTypeList();
        if (treeNodeTypeList == null) {
            throw new KDException(BosErrorCode.beanNotOfRequiredType, new Object[]{ResManager.loadKDString("节点类型不能为空", "AbstractFinTreeListPlugin_1", "bos-bd-formplugin", new Object[0])});
        } else {
            List<String> nameList = new ArrayList(treeNodeTypeList.size());

            for (TreeNodeTypeModel typeModel : treeNodeTypeList) {
                String typeName = typeModel.getName();
                if (StringUtils.isEmpty(typeName)) {
                    throw new KDException(BosErrorCode.beanNotOfRequiredType, new Object[]{ResManager.loadKDString("节点类型名称不能为空", "AbstractFinTreeListPlugin_2", "bos-bd-formplugin", new Object[0])});
                }

                if (typeName.contains("#") || typeName.contains("/")) {
                    throw new KDException(BosErrorCode.beanNotOfRequiredType, new Object[]{ResManager.loadKDString("节点名称不能包含特殊字符:%1$s或%2$s", "AbstractFinTreeListPlugin_3", "bos-bd-formplugin", new Object[0]), "/", "#"});
                }

                // The uniqueness check is a linear scan of the names accepted so far. It is
                // case-sensitive because it uses String.equals.
                if (nameList.contains(typeName)) {
                    throw new KDException(BosErrorCode.beanNotOfRequiredType, new Object[]{ResManager.loadKDString("节点类型名称不能重复", "AbstractFinTreeListPlugin_4", "bos-bd-formplugin", new Object[0])});
                }

                if (typeModel.getParent() == null) {
                    throw new KDException(BosErrorCode.beanNotOfRequiredType, new Object[]{ResManager.loadKDString("父节点不能为空, 如果为一级节点, 请指定父节点为:%s#ROOT", "AbstractFinTreeListPlugin_5", "bos-bd-formplugin", new Object[0]), TreeNodeTypeModel.class.getName()});
                }

                nameList.add(typeName);
            }

        }
    }

    static {
        FORCE_REFRESH_TREE_OP_LIST = new LinkedHashSet(Arrays.asList("kd.bos.form.operate.formop.Refresh", "kd.bos.form.operate.New"));
    }
}
