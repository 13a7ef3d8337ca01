/*
 * Replaces the delete button of an invoice-type group tree with a guarded delete. The root node, a
 * node id with no bd_invoicetypegroup record, a group whose issystem is 1 and a group still
 * referenced by any bd_invoicetype row through its group field are each refused with a tip, and
 * nothing is deleted. Otherwise the group is deleted through the platform delete operation, its
 * node is removed from the tree and the parent node is refreshed and selected. Every other toolbar
 * button goes to the inherited tree handling.
 */
package kd.bd.assistant.plugin.taxc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class InvoiceTypeGroupPlugin extends TemplateTreePlugin {

    //发票类型
    private static final String INVOICETYPE_ENTITY = "bd_invoicetype";
    //发票分组
    private static final String INVOICETYPEGROUP_ENTITY = "bd_invoicetypegroup";


    @Override
    public void treeToolbarClick(EventObject e) {

        Control ctl = (Control) e.getSource();
        if ("btndel".equals(ctl.getKey())) {

            ITreeModel treeModel = this.getTreeModel();
            String currentNodeId = (String) treeModel.getCurrentNodeId();

            // The root check runs before the node id is parsed as a long, so only non-root node
            // ids need to be numeric text.
            if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不允许删除根节点",
                 "InvoiceTypeGroupPlugin_0", "bd-assistant-formplugin",new Object[0]));
                return;
            }

            QFilter invoiceGroupFilter = new QFilter("id","=",Long.parseLong(currentNodeId));
            DynamicObject invoiceGroup = QueryServiceHelper.queryOne(INVOICETYPEGROUP_ENTITY,"id, name, issystem", new QFilter[]{invoiceGroupFilter} );

            if (invoiceGroup == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点",
                        "InvoiceTypeGroupPlugin_1", "bd-assistant-formplugin",new Object[0]));
                return;
            }

            // issystem is compared as the string 1; any other value, null included, lets the
            // delete continue.
            String issystem = invoiceGroup.getString("issystem");
            if ("1".equals(issystem)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("系统预设数据，不可删除",
                        "InvoiceTypeGroupPlugin_2", "bd-assistant-formplugin",new Object[0]));
                return;
            }

            QFilter invoiceFilter = new QFilter("group", "=", Long.parseLong(currentNodeId));
            //判断发票类型是否存在所选分组
            DynamicObjectCollection invoiceTypes = QueryServiceHelper.query(INVOICETYPE_ENTITY,"id",new QFilter[]{invoiceFilter});
            // Only whether a referencing row exists matters; the tip is prefixed with the node
            // text, for example a node titled Special reads 'Special: ' followed by the message.
            if (invoiceTypes.size() > 0) {
                TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId,10);
                StringBuilder textStr = new StringBuilder();
                textStr.append(currentNode.getText());
                textStr.append(": ");
                textStr.append(ResManager.loadKDString("该分组下存在发票类型，不可删除",
                        "InvoiceTypeGroupPlugin_3", "bd-assistant-formplugin",new Object[0]));
                this.getView().showTipNotification(textStr.toString());
                return;
            }

            //进行删除
            DynamicObjectCollection collect = QueryServiceHelper.query(INVOICETYPEGROUP_ENTITY,"id", new QFilter[]{invoiceGroupFilter} );
            List<Object> list = new ArrayList<>(collect.size());
            collect.forEach(obj -> list.add(obj.get("id")));
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", INVOICETYPEGROUP_ENTITY,
                    list.toArray(), OperateOption.create());
            //判断删除是否成功
            if (!deleteResult.isSuccess()) {
                String errorMsg = String.format(
                        ResManager.loadKDString("删除失败:%1$s",
                        "InvoiceTypeGroupPlugin_5", "bd-assistant-formplugin",new Object[0]),
                        deleteResult.getMessage());

                // On failure the tree is left as it was, since the method returns before any node
                // is removed.
                this.getView().showTipNotification(errorMsg,5000);
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                    "InvoiceTypeGroupPlugin_4", "bd-assistant-formplugin",new Object[0]));

            // The node is fetched before deleteNode so its parent id can still be read afterwards
            // to look up the parent.
            TreeNode node = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 10);
            this.getTreeModel().deleteNode(node, false);
            TreeNode parentNode = this.getTreeModel().getRoot().getTreeNode(node.getParentid(), 10);
            // 树形结构 选中节点 设为 父节点
            if (parentNode != null) {
                treeListView.getTreeModel().refreshNode(parentNode.getId());
                treeListView.refreshTreeNode(parentNode.getId());
                // Clicking the parent node after its children are reloaded leaves it as the
                // selected node in place of the removed one.
                treeListView.getTreeView().treeNodeClick(parentNode.getParentid(), parentNode.getId());
            }

        } else {
            super.treeToolbarClick(e);
        }
    }
}
