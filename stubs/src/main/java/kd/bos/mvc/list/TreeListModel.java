// Stand-in for the host's TreeListModel: the tree model of a tree list, with its query parameters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    private TreeNode root;
    private Object currentNodeId;
    private List<QFilter> treeFilter = new ArrayList<>();
    private Map<String, Object> queryParas = new LinkedHashMap<>();
    private final ListView view;

    public TreeListModel(ListView view, TreeNode root) {
        this.view = view;
        this.root = root;
        this.currentNodeId = root.getId();
    }

    public TreeNode getRoot() { return root; }

    /** A new tree: the current node stays when the new tree holds it, else the root becomes current. */
    public void setRoot(TreeNode root) {
        this.root = root;
        if (currentNodeId == null || root.getTreeNode(String.valueOf(currentNodeId)) == null) {
            currentNodeId = root.getId();
        }
    }

    public Object getCurrentNodeId() { return currentNodeId; }

    public void setCurrentNodeId(Object nodeId) { this.currentNodeId = nodeId; }

    public List<QFilter> getTreeFilter() { return treeFilter; }

    public void setTreeFilter(List<QFilter> filters) { this.treeFilter = filters; }

    public Map<String, Object> getQueryParas() { return queryParas; }

    public void setQueryParas(Map<String, Object> queryParas) { this.queryParas = queryParas; }

    public void refreshNode(Object nodeId) { view.refreshNode(nodeId); }

    public void deleteNode(TreeNode node, boolean deleteChildren) {
        TreeNode parent = node.getParentid() == null ? null : root.getTreeNode(node.getParentid());
        if (parent != null) {
            parent.deleteChildNode(node.getId());
        }
    }
}
