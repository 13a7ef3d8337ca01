/*
 * Changes the project-category picker tree in two ways. Each time a node is refreshed, it puts an
 * "order" query parameter set to name into the tree model before the standard refresh runs. After
 * data binding, if the opening form passed a "treeNodes" custom parameter holding a JSON list of
 * TreeNode, that list replaces the children of the tree's root.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;

public class ProjectKindF7TreeFilterPlugin extends StandardTreeListPlugin {
    // 基础资料模板ID
    private static final String BD_KIND = "bd_projectkind";
    // 排序字段
    private static final String FIELD_NAME = "name";


    /**
     * The query parameters are changed before super.refreshNode, so the "name" ordering applies to
     * the nodes this refresh loads.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        TreeListModel treeModel = (TreeListModel) this.getTreeModel();
        // 增加排序字段name
        treeModel.getQueryParas().put("order", FIELD_NAME);
        super.refreshNode(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String treeNodesStr = (String) formShowParameter.getCustomParam("treeNodes");
        if (treeNodesStr != null){
            // A missing parameter, or a list that parses to null or to empty, leaves the tree as
            // it was bound.
            List<TreeNode> treeNodes = SerializationUtils.fromJsonStringToList(treeNodesStr,TreeNode.class);
            if(treeNodes != null && !treeNodes.isEmpty()){
                // The root's children are set directly on the model, so the passed nodes take the
                // place of those already loaded under the root.
                TreeNode root = this.getTreeListView().getTreeModel().getRoot();
                root.setChildren(treeNodes);
            }
        }
    }
}
