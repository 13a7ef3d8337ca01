/*
 * Loads the project kinds that given organizations may use, optionally narrowed by a tree filter,
 * and links them into TreeNode trees by parent id. setTreeFilterParameter must be called before
 * loading for its filters to apply, and the field stays set for later calls. getChildNode wraps
 * one org for getChildNodeByOrgList, which loads through getTreeDataByOrgList and returns the
 * roots.
 */
package kd.bd.assistant.projectkind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 项目分类树：组织可使用（基础资料管控）的项目分类，再按树过滤条件过滤
 */
public class ProjectKindTreeService {

    private static final String BD_KIND = "bd_projectkind";

    /**
     * Optional; while it is null, only the base-data control filter limits the load.
     */
    private ListFilterParameter treeFilterParameter;

    public void setTreeFilterParameter(ListFilterParameter treeFilterParameter) {
        this.treeFilterParameter = treeFilterParameter;
    }

    /**
     * 组织可使用的项目分类，按编码排序
     */
    public List<DynamicObject> getTreeDataByOrgList(List<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(BaseDataServiceHelper.getBaseDataFilter(BD_KIND, orgIds, false));
        if (treeFilterParameter != null) {
            // Both the parameter's filter list and its single filter are added, and load combines
            // the whole array.
            filters.addAll(treeFilterParameter.getQFilters());
            if (treeFilterParameter.getFilter() != null) {
                filters.add(treeFilterParameter.getFilter());
            }
        }
        // The number sort fixes the node order, which the LinkedHashMap in getChildNodeByOrgList
        // keeps.
        return Arrays.asList(BusinessDataServiceHelper.load(BD_KIND, "id,number,name,parent", filters.toArray(new QFilter[0]), "number"));
    }

    public List<TreeNode> getChildNode(long orgId, Boolean showNumber) {
        return getChildNodeByOrgList(Collections.singletonList(orgId), showNumber);
    }

    /**
     * 项目分类树的顶层节点（下级挂在 children 上）；上级不可用的分类放在顶层
     */
    public List<TreeNode> getChildNodeByOrgList(List<Long> orgIds, Boolean showNumber) {
        // Keyed by id string so that parents can be found; insertion order follows the number
        // sort.
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject kind : getTreeDataByOrgList(orgIds)) {
            DynamicObject parent = kind.getDynamicObject("parent");
            String name = kind.getLocaleString("name").getLocaleValue();
            // A null showNumber counts as false; with TRUE, number 01 and name Steel give "01
            // Steel".
            String text = Boolean.TRUE.equals(showNumber) ? kind.getString("number") + " " + name : name;
            String id = String.valueOf(kind.getPkValue());
            // A kind without a parent gets parent id "0", which is never a key, so it ends up at
            // the top.
            nodes.put(id, new TreeNode(parent == null ? "0" : String.valueOf(parent.getPkValue()), id, text));
        }
        List<TreeNode> top = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            // Every node is inserted before linking starts, so a parent sorted after its child is
            // still found; if kind 5's parent 3 was not loaded, kind 5 becomes a root.
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else {
                top.add(node);
            }
        }
        return top;
    }
}
