// Stand-in for the host's ITreeModel: the nodes of a tree list (root, current node, the filter of its nodes).
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    List<QFilter> getTreeFilter();

    void setTreeFilter(List<QFilter> filters);

    void refreshNode(Object nodeId);

    void deleteNode(TreeNode node, boolean deleteChildren);
}
