/*
 * Edits which cost centers are linked to a set of expense items whose ids arrive as the form's
 * custom parameter "expitems". When the form opens, it builds a tree of enabled cost centers,
 * ticks the centers already linked to those items, and lists them as rows of the "centerrelate"
 * entry. The add button copies the centers selected in the tree into the entry, skipping ones
 * already listed. Saving replaces every link of the items and their sub-level items with one link
 * per item per entry row. It then stamps the modifier and time on the items, writes an app log and
 * shows a notice. The item id list is kept Base64-encoded in the page cache between opening and
 * saving.
 */
package kd.bd.assistant.plugin.er.web;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.util.ExpenseItemUtils;
import kd.bd.assistant.plugin.util.LogUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.StringUtils;

public class ExpenseRelCenterEdit extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(ExpitemRelDeptEdit.class);

    @Override
    public void registerListener(EventObject e) {
        // Toolbar items are routed to itemClick and the two buttons to click.
        super.registerListener(e);
        this.addItemClickListeners("toolbar");
        this.addClickListeners("btn_add", "btn_del");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化所有费用成本中心树
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // When the parameter is absent, an empty list is used so the cache, the model value and
        // the filters still receive a list.
        List<Long> expItems = (List<Long>) showParameter.getCustomParam("expitems");
        if (expItems == null) {
            expItems = new ArrayList<>();
        }
        // saveExpItemRelCenter reads the item ids back from this cache entry, so it must be
        // written before any save can run.
        this.getPageCache().put("expitems", SerializationUtils.serializeToBase64(expItems));
        this.getModel().setValue("expitems", expItems.toArray());
        // The returned ids are those of the nodes added to the tree, so the link query below only
        // finds centers that are shown in the tree.
        List<Long> centerList = initAllCenterData();
        QFilter filter = new QFilter("expenseitem.id", "in", expItems);
        filter.and(new QFilter("relcenter.id", "in", centerList));
        DynamicObjectCollection relCenters = QueryServiceHelper.query("bd_expitemrelcenter", "id,relcenter", new QFilter[]{filter});
        if (relCenters == null) {
            return;
        }
        // The set collapses centers linked to several items; for example, items 1 and 2 both
        // linked to center 7 give two query rows but one id 7, hence one entry row.
        Set<Long> relCenterIds = new HashSet<>(relCenters.size());
        List<TreeNode> checkNodes = new ArrayList<>(relCenters.size());
        for (DynamicObject relCenter : relCenters) {
            Long centerId = relCenter.getLong("relcenter");
            relCenterIds.add(centerId);
            TreeNode treeNode = new TreeNode();
            treeNode.setId(centerId + "");
            checkNodes.add(treeNode);
        }
        TreeView centerTree = this.getControl("tree_allcenter");
        centerTree.checkNodesWithoutChild(checkNodes);

        // One entry row is created per distinct center that loads, holding its id, name and
        // number.
        Map<Object, DynamicObject> centerDyms = BusinessDataServiceHelper.loadFromCache(relCenterIds.toArray(), "bos_costcenter");
        centerDyms.forEach((k, v) -> {
            int rowIndex = this.getModel().createNewEntryRow("centerrelate");
            this.getModel().setValue("centerid", v.getPkValue(), rowIndex);
            this.getModel().setValue("centername", v.getString("name"), rowIndex);
            this.getModel().setValue("centernumber", v.getString("number"), rowIndex);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            /**
             * 将树中选择的组织添加到列表
             */
            case "btn_add":
                addToRel();
                break;
            case "btn_del":
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                // Save persists the entry, cancel closes the form and refresh redraws the view.
                saveExpItemRelCenter();
                break;
            case "bar_cancel":
                this.getView().close();
                break;
            case "bar_refresh":
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the tree in two passes. Enabled level-1 centers with parent 0 become roots, then
     * every other enabled center is attached under its parent's id. The returned list holds the id
     * of every node added in either pass.
     */
    private List<Long> initAllCenterData() {
        TreeView centerTree = this.getControl("tree_allcenter");
        List<Long> allIds = new ArrayList<>();
        QFilter rootFilter = new QFilter("enable", "=", true);
        rootFilter.and("parent", "=", 0);
        rootFilter.and("level", "=", 1);
        Map<Object, DynamicObject> rootCeneterDyms = BusinessDataServiceHelper.loadFromCache("bos_costcenter", new QFilter[]{rootFilter});
        rootCeneterDyms.forEach((id, rootOrgDym) -> {
            TreeNode node = new TreeNode();
            node.setId(id.toString());
            node.setText(rootOrgDym.getLocaleString("name").getLocaleValue());
            centerTree.addNode(node);
            // The cast assumes cost center primary keys are Long.
            allIds.add((Long) id);
        });
        //===== 查询所有非根节点成本中心
        QFilter allFilter = new QFilter("enable", "=", true);
        allFilter.and("parent", "!=", 0);
        Map<Object, DynamicObject> allCenters = BusinessDataServiceHelper.loadFromCache("bos_costcenter", new QFilter[]{allFilter});
        allCenters.forEach((id, dym) -> {
            TreeNode node = new TreeNode();
            node.setId(id.toString());
            node.setText(dym.getLocaleString("name").getLocaleValue());
            DynamicObject parent = dym.getDynamicObject("parent");
            // A non-root center whose parent object does not load is left out of both the tree and
            // the returned ids.
            if (parent != null) {
                node.setParentid(String.valueOf(parent.getPkValue()));
                centerTree.addNode(node);
                allIds.add((Long) id);
            }
        });

        return allIds;
    }

    /**
     * 将树中选择的组织添加到列表中
     */
    private void addToRel() {
        TreeView allorg = this.getControl("tree_allcenter");
        List<Map<String, Object>> selectedNodes = allorg.getTreeState().getSelectedNodes();
        Set<Long> centerIds = new HashSet<>();
        selectedNodes.forEach(node -> {
            // Node ids are the strings set in initAllCenterData, so they parse back to the
            // center's long id.
            centerIds.add(Long.parseLong(node.get("id").toString()));
        });
        //====排除列表中已有的成本中心
        DynamicObjectCollection authedOrgs = this.getModel().getEntryEntity("centerrelate");
        // Already-listed centers are dropped so adding twice does not duplicate rows; for example,
        // selected {5, 7} with 7 already in the entry adds only 5.
        authedOrgs.forEach(authedOrg -> {
            Long centerId = authedOrg.getLong("centerid");
            centerIds.remove(centerId);
        });
        fillAuthOrgEntry(centerIds);
    }



    /**
     * Rebuilds the links from the current entry rows, touches the edited items, then logs the save
     * and notifies the user.
     */
    private void saveExpItemRelCenter() {
        DynamicObjectCollection orgrelate = this.getModel().getEntryEntity("centerrelate");
        String expItemString = this.getPageCache().get("expitems");
        // This is the list cached in afterCreateNewData; it holds only the items passed to the
        // form.
        List<Long> expItems = (List<Long>) SerializationUtils.deSerializeFromBase64(expItemString);
        Set<Long> relExpItems = new HashSet<>();
        relExpItems.addAll(expItems);
        // Each item's sub-level ids from ExpenseItemUtils.getSubLevle are added, with empty
        // strings dropped before parsing, so sub-items get the same links as their parent item.
        for (Object item : expItems) {
            List<String> subLevle = ExpenseItemUtils.getSubLevle(item.toString());
            if (!subLevle.isEmpty()) {
                Set<Long> subLevelSet = subLevle.stream().filter(e -> StringUtils.isNotEmpty(e)).map(e -> Long.valueOf(e)).collect(Collectors.toSet());
                relExpItems.addAll(subLevelSet);
            }
        }
        QFilter qFilter = new QFilter("expenseitem", "in", relExpItems);
        // Deleting all existing links before inserting makes the save a full replacement rather
        // than a merge, so an empty entry leaves the items with no linked centers.
        DeleteServiceHelper.delete("bd_expitemrelcenter", new QFilter[]{qFilter});
        //===保存授权数据
        List<DynamicObject> authOrgItems = new ArrayList<>();
        // One link per item per entry row; for example, 3 items and 2 rows give 6 records.
        for (Object expItem : relExpItems) {
            orgrelate.forEach(centerItem -> {
                //===新建费用项目与成本中心的关联
                DynamicObject rel = BusinessDataServiceHelper
                        .newDynamicObject("bd_expitemrelcenter");
                rel.set("expenseitem", expItem);
                rel.set("relcenter", centerItem.getString("centerid"));
                authOrgItems.add(rel);
            });
        }
        // The save call is skipped when there are no items or no rows.
        if (!authOrgItems.isEmpty()) {
            SaveServiceHelper.saveOperate("bd_expitemrelcenter",
                    authOrgItems.toArray(new DynamicObject[authOrgItems.size()]), OperateOption.create());
        }

        /**
         * 更新费用项目的修改人和修改时间
         */
        DynamicObject[] dynamicObjects =  BusinessDataServiceHelper.load("er_expenseitemedit",
                "modifier,modifytime", new QFilter[]{new QFilter("id", "in", expItems)});

        // Only the directly passed items are touched, not the sub-level items added above.
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", new Date());
        }
        SaveServiceHelper.save(dynamicObjects);

        String msg = String.format(ResManager.loadKDString("保存成功",
                "ExpenseRelCenterEdit_0", "bd-assistant-formplugin"));
        String opName = String.format(ResManager.loadKDString("保存",
                "ExpitemRelDeptEdit_3", "bd-assistant-formplugin"));
        //开启日志
        AppLogInfo logInfo = LogUtils.recordLogInfo(msg, RequestContext.get().getOrgId(), opName, this.getView());
        //添加日志
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The log entry records the success message and operation name against the current org.
        logService.addLog(logInfo);
        //提示成功
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                "ExpenseRelCenterEdit_0", "bd-assistant-formplugin"));
    }

    /**
     * 填充授权组织
     *
     * @param centerIds
     */
    private void fillAuthOrgEntry(Set<Long> centerIds) {
        // Only id, number and name are loaded; ids not found produce no row, and each found center
        // gets one row.
        Map<Object, DynamicObject> orgDym = BusinessDataServiceHelper.loadFromCache("bos_costcenter", "id,number,name", new QFilter[]{
                new QFilter("id", "in", centerIds)
        });
        orgDym.forEach((id, org) -> {
            int rowIndex = this.getModel().createNewEntryRow("centerrelate");
            this.getModel().setValue("centername", org.getString("name"), rowIndex);
            this.getModel().setValue("centernumber", org.getString("number"), rowIndex);
            this.getModel().setValue("centerid", id, rowIndex);
        });
    }
}
