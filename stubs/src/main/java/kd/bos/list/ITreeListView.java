// Stand-in for the host's ITreeListView: the tree beside a tree list.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    void refresh();

    void refreshTreeView();

    void refreshTreeNode(String nodeId);

    void refreshTreeNode(String nodeId, boolean expand);

    void focusRootNode();
}
