// Stand-in for the host's AbstractTreeListPlugin: the base of tree-list plug-ins, with the tree events.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;

public class AbstractTreeListPlugin extends AbstractListPlugin {
    protected ITreeListView treeListView;

    /** The host hands a tree list's plug-ins its tree view when it attaches them (before setTreeListView). */
    @Override
    public void setView(IFormView view) {
        super.setView(view);
        if (view instanceof IListView) {
            treeListView = ((IListView) view).getTreeListView();
        }
    }

    public void setTreeListView(ITreeListView treeListView) { this.treeListView = treeListView; }

    public ITreeListView getTreeListView() { return treeListView; }

    public ITreeModel getTreeModel() { return treeListView.getTreeModel(); }

    public void createTreeListView(CreateTreeListViewEvent e) {
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void treeToolbarClick(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void expendTreeNode(TreeNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
