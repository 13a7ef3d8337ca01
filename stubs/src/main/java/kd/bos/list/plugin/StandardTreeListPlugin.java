// Stand-in for the host's StandardTreeListPlugin: a tree list whose tree shows the records of a group entity (the
// world's "forms" entry gives it: "tree": {"entity", "parent", "field"}); a node's children are the records whose
// parent is the node, under the tree filter, the filters of the entity's base-data controllers (when asked) and the
// "order" query parameter.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        JSONObject tree = getView() instanceof ListView ? ((ListView) getView()).config().getJSONObject("tree") : null;
        if (tree == null || tree.getString("entity") == null) {
            return;
        }
        String parent = tree.getString("parent") == null ? "parent" : tree.getString("parent");
        TreeListModel model = (TreeListModel) getTreeModel();
        boolean root = String.valueOf(e.getNodeId()).equals(model.getRoot().getId());
        List<QFilter> filters = new ArrayList<>(model.getTreeFilter());
        filters.add(new QFilter(parent, "=", root ? 0L : e.getNodeId()));
        if (asksControllers()) {
            filters.addAll(Host.get().controllerFilters(tree.getString("entity"), this, BasedataControllerSourceEnum.TREE,
                    (ListShowParameter) getView().getFormShowParameter()));
        }
        Object order = model.getQueryParas().get("order");
        List<TreeNode> children = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query(tree.getString("entity"), "id,name", filters.toArray(new QFilter[0]),
                order == null ? null : order.toString())) {
            children.add(new TreeNode(String.valueOf(e.getNodeId()), o.getString("id"), o.getString("name")));
        }
        e.setChildNodes(children);
    }

    /** Whether the tree asks the base-data controllers of its entity for filters (the base-data tree plug-ins do). */
    protected boolean asksControllers() { return false; }
}
