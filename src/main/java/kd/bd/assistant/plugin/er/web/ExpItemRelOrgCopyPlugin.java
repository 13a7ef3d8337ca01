/*
 * Copies the expense-item relations of one source organization onto the organizations listed in
 * the orgentry grid, then hands an org-to-admin-org map back to the page that opened it. The
 * source org arrives as the sourceorg custom parameter when the form is created. The addrelorg
 * operation opens a multi-select list of enabled admin orgs, and the closed callback turns the
 * picked ids into grid rows. The saverelation toolbar item deletes existing bd_expitemreldept rows
 * of the target orgs and saves new ones copied from the source. The map it caches is what
 * beforeClosed returns to the parent.
 */
package kd.bd.assistant.plugin.er.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用项目关联组织拷贝
 */
public class ExpItemRelOrgCopyPlugin extends AbstractFormPlugin {

    /**
     * 源关联组织
     */
    private static final String SOURCEORG = "sourceorg";
    /**
     * 目标拷贝组织
     */
    private static final String ENTRY_ORGRELATE = "orgentry";
    /**
     * 目标拷贝组织 - 对应的拷贝组织字段
     */
    private static final String ENTRY_ORG = "org";
    /**
     * 目标拷贝组织 - 对应行政组织字段
     */
    private static final String ENTRY_ADMIN_ORG = "admin";
    /**
     * 拷贝数据方式
     */
    private static final String COPY_TYPE = "copytype";
    /**
     * 操作方式 - 覆盖
     */
    private static final String TYPE_COVER = "cover";
    /**
     * 操作方式 - 合并
     */
    private static final String TYPE_UNION = "union";

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        // Clicks on lab_add and bar_save are hooked, and toolbarap item clicks are routed to
        // itemClick, where the saverelation key runs the copy.
        super.registerListener(e);
        this.addClickListeners("lab_add", "bar_save");
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 新建界面后，从自定义参数sourceorg取得源组织并填入
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The value is written into the sourceorg field as given. When it is absent the field
        // stays empty, and saverelation and addrelorg both stop early later on.
        Object sourceOrg = this.getView().getFormShowParameter().getCustomParam(SOURCEORG);
        if (sourceOrg == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("源关联组织获取失败", "ExpItemRelOrgCopyPlugin_0", "bd-assistant-formplugin"));
        } else {
            this.getModel().setValue(SOURCEORG, sourceOrg);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        // Only the saverelation item acts here; any other toolbar item gets just the base
        // handling.
        if (StringUtils.equals(operationKey, "saverelation")) {
            // 源关联组织
            DynamicObject sourceOrg = (DynamicObject)this.getModel().getValue(SOURCEORG);
            // 拷贝方式
            String copyType = (String)this.getModel().getValue(COPY_TYPE);
            if (sourceOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未选中源关联组织",
                    "ExpItemRelOrgCopyPlugin_1", "bd-assistant-formplugin"));
                return;
            }
            // 目标拷贝组织分录
            DynamicObjectCollection relatedOrgEntry = this.getModel().getEntryEntity(ENTRY_ORGRELATE);
            // An empty target grid stops the copy before any query or delete runs.
            if (relatedOrgEntry.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请添加要关联的部门",
                    "ExpItemRelOrgCopyPlugin_2", "bd-assistant-formplugin"));
                return;
            }
            // 从源组织查询出数据
            DynamicObject[] relations =
                BusinessDataServiceHelper.load("bd_expitemreldept", "expenseitem, relorg",
                    new QFilter("relorg", "=", sourceOrg.getPkValue()).toArray());
            // Collects the ids of the expense items the source org is related to, which limit the
            // delete in union mode. Two relations to the same item give one id.
            Set<Object> expItemIds = new HashSet<>(relations.length);
            for (DynamicObject relation : relations) {
                DynamicObject expItem = relation.getDynamicObject("expenseitem");
                expItemIds.add(expItem.getPkValue());
            }
            // 目标拷贝的组织列表
            Set<DynamicObject> orgSet = relatedOrgEntry.stream().filter(v -> v.getDynamicObject(ENTRY_ORG) != null)
                .map(v -> v.getDynamicObject(ENTRY_ORG)).collect(Collectors.toSet());
            // Rows with an empty org cell are skipped. orgSet supplies the org objects for the new
            // rows, and orgIdSet supplies the ids for the delete filter.
            Set<Object> orgIdSet = relatedOrgEntry.stream().filter(v -> v.getDynamicObject(ENTRY_ORG) != null)
                .map(v -> v.getDynamicObject(ENTRY_ORG).getPkValue()).collect(Collectors.toSet());
            // 是否为覆盖操作
            if (StringUtils.equals(copyType, TYPE_COVER)) {
                // Cover mode removes every existing relation of each target org, so afterwards the
                // targets hold exactly the source's items. Any copytype other than cover,
                // including an empty one, takes the union branch.
                DeleteServiceHelper.delete("bd_expitemreldept", new QFilter("relorg", "in", orgIdSet).toArray());
            } else {
                // 合并
                QFilter unionFilter = new QFilter("relorg", "in", orgIdSet);
                // Union mode removes only those target relations whose item the source also has,
                // so re-adding them below creates no duplicates while the target's other items
                // stay. Example: the source has A and B, and a target has B and C. After the
                // delete the target has C; after the save it has A, B and C.
                unionFilter.and("expenseitem", "in", expItemIds);
                DeleteServiceHelper.delete("bd_expitemreldept", unionFilter.toArray());
            }
            // 将源组织的费用项目关联批量复制到目标组织
            MainEntityType type = EntityMetadataCache.getDataEntityType("bd_expitemreldept");
            // Builds the cross product of target orgs and source relations: 3 target orgs and 4
            // source relations give 12 new rows.
            List<DynamicObject> copedRelation = new ArrayList<>();
            for (DynamicObject org : orgSet) {
                for (DynamicObject relation : relations) {
                    DynamicObject newRelation = BusinessDataServiceHelper.newDynamicObject("bd_expitemreldept");
                    newRelation.set("relorg", org);
                    newRelation.set("expenseitem", relation.getDynamicObject("expenseitem"));
                    copedRelation.add(newRelation);
                }
            }
            // When the source org has no relations the list is empty. The delete above has still
            // run, but nothing is saved, no success tip shows and no return data is cached.
            if (!copedRelation.isEmpty()) {
                // 返回给父页面的组织id与行政组织id映射
                Map<Object, Object> returnData = new HashMap<>(relatedOrgEntry.size());
                // Only rows with both org and admin filled enter the map, keyed by org id. A later
                // row with the same org replaces the admin id of an earlier one.
                relatedOrgEntry.stream()
                    .filter(v -> v != null && v.getDynamicObject(ENTRY_ORG) != null
                        && v.getDynamicObject(ENTRY_ADMIN_ORG) != null)
                    .forEach(
                    v -> returnData.put(v.getDynamicObject(ENTRY_ORG).getPkValue(), v.getDynamicObject(ENTRY_ADMIN_ORG).getPkValue()));
                // Kept as a Base64 string in the page cache so beforeClosed can read the map back
                // when the window closes.
                this.getPageCache().put("returndata", SerializationUtils.serializeToBase64(returnData));
                // The route key is set on the entity metadata before the save, so the new rows are
                // written through the basedata route.
                type.setDBRouteKey(DBRoute.basedata.getRouteKey());
                SaveServiceHelper.save(type, copedRelation.toArray());
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功",
                    "ExpItemRelOrgCopyPlugin_3", "bd-assistant-formplugin"));
            }
        }
    }

    /**
     * 执行addrelorg操作后，弹出组织选择页面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // 源组织
        Object sourseOrg = this.getModel().getValue("sourceorg");
        // Without a source org no operation opens the picker.
        if (sourseOrg == null) {
            return;
        }
        // 点击了添加关联组织
        if (StringUtils.equals(operateKey, "addrelorg")) {
            // 弹出组织选择页面
            ListShowParameter orgList = ShowFormHelper.createShowListForm("bos_adminorg", true);
            ListFilterParameter orgParam = new ListFilterParameter();
            QFilter orgFilter = new QFilter("enable", "=", Boolean.TRUE);
            orgParam.setFilter(orgFilter);
            orgList.setListFilterParameter(orgParam);
            orgList.setCloseCallBack(new CloseCallBack(this, "addorgs"));
            this.getView().showForm(orgList);
        }
    }

    /**
     * 窗口关闭前，把拷贝的组织和行政组织返回给父页面
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The key is present only after a save that produced rows; otherwise the window closes
        // without returning data.
        String orgMapString = this.getPageCache().get("returndata");
        if (StringUtils.isNotBlank(orgMapString)) {
            Map<Object, Object> returnData = (Map<Object, Object>)SerializationUtils.deSerializeFromBase64(orgMapString);
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, "addorgs")) {
            DynamicObject sourceOrg = (DynamicObject)this.getModel().getValue(SOURCEORG);
            ListSelectedRowCollection orgListData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (orgListData != null && !orgListData.isEmpty()) {
                // Keeps the picked ids, then drops ids already in the grid and the source org's
                // own id. Re-picking therefore adds nothing twice, and the source is never copied
                // onto itself. Example: picked {1, 2, 3}, grid has 2, source is 3, so only 1 is
                // added.
                Set<Object> addOrgs = orgListData.stream().filter(v -> v.getPrimaryKeyValue() != null)
                    .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                DynamicObjectCollection orgEntry = this.getModel().getEntryEntity(ENTRY_ORGRELATE);
                Set<Object> relatedOrgIds = orgEntry.stream().filter(v -> v.getDynamicObject(ENTRY_ORG) != null)
                    .map(v -> v.getDynamicObject(ENTRY_ORG).getPkValue()).collect(Collectors.toSet());
                addOrgs.removeAll(relatedOrgIds);
                if (sourceOrg != null) {
                    addOrgs.remove(sourceOrg.getPkValue());
                }
                if (addOrgs.isEmpty()) {
                    return;
                }
                // One row is created per structure record found and filled from it, in the
                // query's order; an org with no view-1 structure record gets no row.
                // 按组织结构表查询所选组织对应的行政组织
                QFilter orgFilter = new QFilter("view", "=", 1L);
                // The structure table is queried by org id, so each picked org is mapped to its
                // structure record rather than used directly.
                orgFilter.and(new QFilter("org.id", "in", addOrgs));
                DynamicObject[] adminOrgDyms = BusinessDataServiceHelper.load("bos_adminorg_structure",
                    "org,number,name,fullname,isfreeze", orgFilter.toArray());
                List<DynamicObject> orgList = Arrays.asList(adminOrgDyms);
                // Rows are created in one batch sized to the record count, then filled in the same
                // order.
                int[] rows = this.getModel().batchCreateNewEntryRow(ENTRY_ORGRELATE, orgList.size());
                Iterator<DynamicObject> it = orgList.iterator();
                for (int rowIndex : rows) {
                    if (it.hasNext()) {
                        DynamicObject adminOrg = it.next();
                        // The admin cell receives the structure record's own key, and the org cell
                        // the key of its org reference. A record without an org leaves the org
                        // cell empty, and saverelation later skips that row.
                        this.getModel().setValue(ENTRY_ADMIN_ORG, adminOrg.getPkValue(), rowIndex);
                        DynamicObject org = adminOrg.getDynamicObject("org");
                        if (org != null) {
                            this.getModel().setValue(ENTRY_ORG, org.getPkValue(), rowIndex);
                        }
                    }
                }
            }
        }
    }

}
