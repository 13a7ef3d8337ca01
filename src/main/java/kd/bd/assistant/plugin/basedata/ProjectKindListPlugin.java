/*
 * Displays the bd_projectkind records as a tree in a tree entry grid on a list form, and handles
 * the add, enable, disable, delete and return-data actions for the nodes selected there. setFilter
 * rebuilds the grid from the list's filters. beforeDoOperation reads the grid selection, reloads
 * the chosen records, and then blocks the action, runs it at once, or asks for confirmation.
 * confirmCallBack reloads the selection and runs the cascading disable or delete. Disabling also
 * disables enabled descendants. Deleting removes descendants and linked settings, then marks
 * parents left without children as leaves. Each write ends by invoking the refresh operation.
 */
package kd.bd.assistant.plugin.basedata;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * List plugin that uses its own tree grid instead of the standard list rows. It listens for
 * hyperlink clicks on that grid and uses message-box and close callbacks to finish actions the
 * user has confirmed.
 */
public class ProjectKindListPlugin extends AbstractListPlugin implements HyperLinkClickListener {
    // 字段
    public final static String FIELD_LEVEL="level";

    public final static String FIELD_NUMBER="number";

    public final static String FIELD_NAME="name";

    public final static String FIELD_PARENT = "parent";

    public final static String FIELD_PROJECTKINDNUMBER = "projectkindnumber";

    /**
     * Column in each grid row that holds the primary key of the referenced project kind record.
     * The plugin reads the selection through this column, not through the list's own selection.
     */
    public final static String FIELD_PROJECTKINDNUMBERID = "projectkindnumber_id";

    public final static String FIELD_ENABLE=  "enable";

    public final static String FIELD_ID = "id";

    public final static String FIELD_ISLEAF = "isleaf";
    // 基本数据项目分类分录名
    public final static String KEY_TREEENTRYENTITY="projectkindentity";

    // 查询的字段
    public final static String SELECTED_FIELDS = "id,number,name,isleaf,enable,parent,level";

    // 实体对象
    public final static String METADATA_PROJECTKIND = "bd_projectkind";

    // 删除
    private static final String OPERATE_DELETE = "dodelete";
    // 启用
    private static final String OPERATE_ENABLE = "doenable";
    // 禁用
    private static final String OPERATE_DISABLE = "dodisable";
    // 返回
    private static final String OPERATE_RETURNDATA = "doreturndata";
    // 新增
    private static final String OPERATE_NEW = "new";
    // 刷新
    private final static String OPERATE_REFRESH = "refresh";
    // 关闭
    private final static String OPERATE_CLOSE = "close";

    // 最大级次
    private static final int MAXLEVEL=99;

    // 回调
    private static final String CALLBACKKEY_ADDNEW = "projectkind_addnew";
    /**
     * Callback ids are matched in confirmCallBack to tell a disable confirmation from a delete
     * confirmation. The add-new id is matched in closedCallBack instead.
     */
    private static final String CALLBACKKEY_DISABLE = "projectkind_disable";
    private static final String CALLBACKKEY_DELETE = "projectkind_delete";

    private Log log = LogFactory.getLog(ProjectKindListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        // The filters the list would apply are reused to fill the tree grid, so list filtering
        // still limits which nodes appear.
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        initList(filters);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        args.getListSelectedData();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The selection comes from the tree grid's selected row indexes, not from the list
        // selection returned above.
        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        TreeEntryGrid grid = this.getView().getControl(KEY_TREEENTRYENTITY);
        int[] selectRows = grid.getSelectRows();

        ArrayList<Object> pkList = new ArrayList<>();
        for (int rowIndex : selectRows){
            // An empty selection gives an empty "in" list, so the load below returns the matching
            // records, if any, without any error here.
            pkList.add(gridRows.get(rowIndex).get(FIELD_PROJECTKINDNUMBERID));
        }

        // Records are reloaded with SELECTED_FIELDS, so the enable, isleaf, level and parent
        // values checked below come from storage, not from the grid cache.
        DynamicObject[] projectKinds = BusinessDataServiceHelper.load(METADATA_PROJECTKIND, SELECTED_FIELDS, new QFilter[]{new QFilter(FIELD_ID, "in", pkList)});

        switch (operateKey) {
            case OPERATE_NEW:
                // Two or more rows cancel the add. Zero rows let the new form open with no parent;
                // beforeShowBill sets a parent only for exactly one row.
                if(selectRows.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能选中多行新增", "ProjectKindListPlugin_0", "bd-assistant-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if(selectRows.length == 1){
                    DynamicObject row = gridRows.get(selectRows[0]);
                    DynamicObject projectKind = row.getDynamicObject(FIELD_PROJECTKINDNUMBER);
                    String isEnable = projectKind.getString(FIELD_ENABLE);
                    // The enable flag is stored as the string "0" or "1". A disabled node cannot
                    // get new children.
                    if("0".equals(isEnable)){
                        this.getView().showTipNotification(ResManager.loadKDString("该节点已被禁用，无法新增下级节点。", "ProjectKindListPlugin_1", "bd-assistant-formplugin"));
                        args.setCancel(true);
                        return;
                    }else{
                        // A node already used by a project approval or a project cannot get
                        // children. It is checked here before the level limit.
                        boolean isRefrence = isRefrenced(projectKind.getPkValue());
                        if(isRefrence){
                            this.getView().showTipNotification(ResManager.loadKDString("该节点已被引用，无法新增下级节点。", "ProjectKindListPlugin_2", "bd-assistant-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                        int level = projectKind.getInt(FIELD_LEVEL);
                        // With MAXLEVEL 99, a selected node at level 99 is refused while one at
                        // level 98 is allowed. The break that follows ends the case, so no return
                        // is needed after the cancel.
                        if(level >= MAXLEVEL){
                            String formatText =String.format(ResManager.loadKDString("该节点级次为最大级次[%s级]，无法新增下级节点。", "ProjectKindListPlugin_3", "bd-assistant-formplugin"), MAXLEVEL);
                            this.getView().showTipNotification(formatText);
                            args.setCancel(true);
                        }
                    }
                }
                break;
            case OPERATE_ENABLE:
                // Enable, disable and delete with nothing selected only show a tip. They do not
                // cancel the operation.
                if(selectRows.length == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "ProjectKindListPlugin_4", "bd-assistant-formplugin"));
                    return;
                }
                // Enabling runs at once with no confirmation step.
                doEnable(projectKinds);
                break;
            case OPERATE_DISABLE:
                if(selectRows.length == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "ProjectKindListPlugin_4", "bd-assistant-formplugin"));
                    return;
                }
                // Disabling may stop at a confirmation dialog; see doDisable.
                doDisable(projectKinds);
                break;
            case OPERATE_DELETE:
                if(selectRows.length == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "ProjectKindListPlugin_4", "bd-assistant-formplugin"));
                    return;
                }
                // doDelete only asks for confirmation. The deletion itself runs in confirmDelete
                // after the user answers Yes.
                doDelete(projectKinds);
                break;
            case OPERATE_RETURNDATA:
                // Returning data needs at least one selected row. Only the first loaded record is
                // sent back.
                if (selectRows.length == 0) {
                    this.getView().showMessage(ResManager.loadKDString("没有选中行", "ProjectKindListPlugin_5", "bd-assistant-formplugin"));
                    return;
                }
                doReturnData(projectKinds);
                break;
            default:
                break;
        }
    }

    // 判断是否被引用
    private boolean isRefrenced(Object pkValue){
        // True when any project approval has this kind or any bd_project has this group. If the
        // approval query throws, the error is logged and that check counts as not referenced.
        // Errors from the project query are not caught here.
        boolean isRefrenced = false;
        try {
            QFilter projectApprovalFilter = new QFilter("kind", "=", pkValue);
            isRefrenced = isRefrenced || QueryServiceHelper.exists("pmas_pro_approval", new QFilter[]{projectApprovalFilter});
        }catch (Exception e) {
            log.error(e.getMessage());
        }
        QFilter projectFilter = new QFilter("group", "=", pkValue);
        // The short-circuit skips the project query when an approval already refers to the node.
        isRefrenced = isRefrenced || QueryServiceHelper.exists("bd_project", new QFilter[]{projectFilter});
        return isRefrenced;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The selection is read from the grid again when the answer arrives; nothing is carried
        // over from beforeDoOperation. Any answer other than Yes leaves the data unchanged.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        DynamicObjectCollection gridRows = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        TreeEntryGrid grid = this.getView().getControl(KEY_TREEENTRYENTITY);
        int[] selectRows = grid.getSelectRows();

        ArrayList<Object> pkList = new ArrayList<>();
        for (int rowIndex : selectRows){
            pkList.add(gridRows.get(rowIndex).get(FIELD_PROJECTKINDNUMBERID));
        }

        DynamicObject[] projectKinds = BusinessDataServiceHelper.load(METADATA_PROJECTKIND, SELECTED_FIELDS, new QFilter[]{new QFilter(FIELD_ID, "in", pkList)});
        // 禁用
        if(CALLBACKKEY_DISABLE.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            confirmDisable(projectKinds);
        }
        // 删除
        else if(CALLBACKKEY_DELETE.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            confirmDelete(projectKinds);
        }
    }

    /**
     * Checks each selected node in this order: enabled, referenced itself, any leaf descendant
     * referenced. The first check that fails records a message, counts a failure and skips the
     * node. Nodes that pass every check are collected for deletion, together with their parent
     * ids.
     */
    private void confirmDelete(DynamicObject[] projectKinds) {
        int failCount = 0;
        StringBuilder failMessage = new StringBuilder();
        // 待删除id列表
        HashSet<Object> deleteIds = new HashSet<>();
        // 父节点id列表
        LinkedList<Object> parentIdList = new LinkedList<>();
        for (DynamicObject projectKind : projectKinds){
            String isEnable = projectKind.getString(FIELD_ENABLE);
            // 不可删除情况: 已启用
            if("1".equals(isEnable)){
                String formatText = String.format(ResManager.loadKDString( "%s：数据已启用，不可删除。", "ProjectKindListPlugin_6", "bd-assistant-formplugin"), projectKind.getString(FIELD_NUMBER));
                failMessage.append(formatText);
                failCount++;
                continue;
            }else{
                // 不可删除情况: 已被其他单据引用
                boolean isRefrenced = isRefrenced(projectKind.getPkValue());
                if(isRefrenced){
                    String formatText = String.format(ResManager.loadKDString( "%s：数据已被其他单据引用。", "ProjectKindListPlugin_7", "bd-assistant-formplugin"), projectKind.getString(FIELD_NUMBER));
                    failMessage.append(formatText);
                    failCount++;
                    continue;
                }else{
                    // 不可删除情况: 下游数据已被其他单据引用
                    boolean isLeaf = projectKind.getBoolean(FIELD_ISLEAF);
                    if(!isLeaf){
                        HashSet<DynamicObject> leafSons = new HashSet<>();
                        ArrayList<Object> queryParentList = new ArrayList<>();
                        queryParentList.add(projectKind.getPkValue());
                        getAllLeafSons(leafSons, queryParentList);
                        boolean isLeafRefrenced = false;
                        Iterator<DynamicObject> iterator = leafSons.iterator();
                        while (iterator.hasNext()){
                            DynamicObject leaf = iterator.next();

                            isLeafRefrenced = isRefrenced(leaf.getPkValue());
                            if(isLeafRefrenced){
                                break;
                            }

                        }
                        if(isLeafRefrenced){
                            String formatText = String.format(ResManager.loadKDString( "%s：其下游数据已被其他单据引用。", "ProjectKindListPlugin_8", "bd-assistant-formplugin"), projectKind.getString(FIELD_NUMBER));
                            failMessage.append(formatText);
                            failCount++;
                            continue;
                        }
                    }
                    deleteIds.add(projectKind.getPkValue());
                    DynamicObject parent = projectKind.getDynamicObject(FIELD_PARENT);
                    if(parent != null){
                        // Siblings deleted together add the same parent id more than once. Loading
                        // with "in" below returns each parent only once.
                        parentIdList.add(parent.getPkValue());
                    }
                }
            }
        }
        // Parents that are themselves being deleted are dropped, and removeAll drops every copy.
        // For example, selecting A and its child B removes A from the list, so only A's own parent
        // is reloaded and checked for leaf status.
        parentIdList.removeAll(deleteIds);
        QFilter qFilter = new QFilter(FIELD_ID, "in", parentIdList);
        DynamicObject[] parents = BusinessDataServiceHelper.load(METADATA_PROJECTKIND, SELECTED_FIELDS, new QFilter[]{qFilter});
        // 删除项目分类及所有下级节点（deleteProjectKind 会把下级加入 deleteIds，成功数按选中的分类计）
        int successCount = deleteIds.size();
        deleteProjectKind(deleteIds, parents);
        if(failCount > 0){
            // One selected node shows just its reason. Several show a summary: for example, 3
            // selected with 1 failure reads 共3张单据，成功删除2张，失败1张, with the reasons as detail.
            if(projectKinds.length == 1){
                this.getView().showTipNotification(failMessage.toString());
            }else{
                String formatText = String.format(ResManager.loadKDString("共%1$s张单据，成功删除%2$s张，失败%3$s张。", "ProjectKindListPlugin_9", "bd-assistant-formplugin"), projectKinds.length, successCount, failCount);
                this.getView().showConfirm(formatText, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
            }
        }else{
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "ProjectKindListPlugin_10", "bd-assistant-formplugin"));
        }
        this.getView().invokeOperation(OPERATE_REFRESH);
    }

    /**
     * Already disabled nodes fail. Each other node is set to "0" in memory, and non-leaf nodes
     * supply the ids from which the cascade down to descendants starts.
     */
    private void confirmDisable(DynamicObject[] projectKinds) {
        int failCount = 0;
        StringBuilder failMessage = new StringBuilder();
        // 待禁用节点
        HashSet<DynamicObject> updateList =new HashSet<>();
        ArrayList<Object> parentIds = new ArrayList<>();
        for (DynamicObject projectKind : projectKinds){
            String isEnable = projectKind.getString(FIELD_ENABLE);
            // 不可禁用情况: 已禁用
            if("0".equals(isEnable)){
                String formatText = String.format(ResManager.loadKDString( "%s：数据已为禁用状态。", "ProjectKindListPlugin_11", "bd-assistant-formplugin"), projectKind.getString(FIELD_NUMBER));
                failMessage.append(formatText);
                failCount++;
                continue;
            }else{
                boolean isLeaf = projectKind.getBoolean(FIELD_ISLEAF);
                if(!isLeaf){
                    parentIds.add(projectKind.getPkValue());
                }
                projectKind.set(FIELD_ENABLE, "0");
                updateList.add(projectKind);
            }
        }
        // 下级全部禁用
        addAllEnableSons(updateList, parentIds);

        // A single save writes both the selected nodes and the descendants disabled by the
        // cascade.
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
        if(failCount > 0){
            if(projectKinds.length == 1){
                this.getView().showTipNotification(failMessage.toString());
            }else{
                // updateList includes cascaded descendants. For example, if one selected node has
                // three enabled descendants and a second selected node is already disabled, the
                // summary shows total 5, success 4, failure 1.
                String formatText = String.format(ResManager.loadKDString("共%1$s张单据，成功禁用%2$s张，失败%3$s张。", "ProjectKindListPlugin_12", "bd-assistant-formplugin"), updateList.size() + failCount, updateList.size(), failCount);
                this.getView().showConfirm(formatText, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
            }
        }else{
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功", "ProjectKindListPlugin_13", "bd-assistant-formplugin"));
        }
        this.getView().invokeOperation(OPERATE_REFRESH);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        DynamicObjectCollection gridRows =getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        TreeEntryGrid grid = this.getView().getControl(KEY_TREEENTRYENTITY);
        int[] selectRows = grid.getSelectRows();

        if (e.getParameter().getStatus() == OperationStatus.ADDNEW &&selectRows != null && selectRows.length == 1) {
            Map<String, Object> parentInfo = new HashMap<>(); // 参数为key、value，key为要设置的字段名，value为字段值
            parentInfo.put("key", "parent");
            parentInfo.put("value", gridRows.get(selectRows[0]).getDynamicObject(FIELD_PROJECTKINDNUMBER).getPkValue());
            e.getParameter().setCustomParam("tree_parent_id", parentInfo);
            e.getParameter().setCloseCallBack(new CloseCallBack(this, CALLBACKKEY_ADDNEW));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the add-new form's close triggers a refresh. Other callbacks pass through to the
        // base class.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId){
            case CALLBACKKEY_ADDNEW:
                this.getView().invokeOperation(OPERATE_REFRESH);
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, clicks on the number column would not reach hyperLinkClick.
        TreeEntryGrid grid = (TreeEntryGrid) this.getControl(KEY_TREEENTRYENTITY);
        grid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Opens the clicked record as a modal form in edit status, using the key stored in that
        // row. No close callback is registered here, so the grid is not refreshed after the edit.
        String fieldName = event.getFieldName();
        DynamicObjectCollection gridRows =getModel().getEntryEntity(KEY_TREEENTRYENTITY);
        int rowIndex = event.getRowIndex();
        if(FIELD_PROJECTKINDNUMBER.equals(fieldName)){
            BillShowParameter showParameter = new BillShowParameter();//构造控件弹出的页面对象
            showParameter.setPkId(gridRows.get(rowIndex).get(FIELD_PROJECTKINDNUMBERID));
            showParameter.setFormId(METADATA_PROJECTKIND);
            // 设置界面以模态框方式打开
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 初始化列表
     */
    private void initList(List<QFilter> filters) {
        // The grid is cleared first, so each call rebuilds every row from the current filters.
        this.getModel().deleteEntryData(KEY_TREEENTRYENTITY);

        DynamicObject[] projectKinds = BusinessDataServiceHelper.load(METADATA_PROJECTKIND, SELECTED_FIELDS,filters.toArray(new QFilter[0]));
        // 按照名称排序
        Arrays.sort(projectKinds, new Comparator<DynamicObject>(){
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Collator instance = Collator.getInstance();
                String source = o1.getLocaleString(FIELD_NAME).getLocaleValue() !=null ?o1.getLocaleString(FIELD_NAME).getLocaleValue():"";
                String target = o2.getLocaleString(FIELD_NAME).getLocaleValue() !=null ?o2.getLocaleString(FIELD_NAME).getLocaleValue():"";
                return instance.compare(source, target);
            }
        });
        if ((projectKinds != null) && (projectKinds.length > 0)) {
            DynamicObjectCollection entries = this.getModel().getEntryEntity(KEY_TREEENTRYENTITY);
            DynamicObjectType dt = entries.getDynamicObjectType();
            for (DynamicObject item : projectKinds) {
                DynamicObject newItem = new DynamicObject(dt);
                newItem.set(FIELD_ID, item.getPkValue());
                // Root nodes get pid 0; each other row points to its parent's key, which the
                // grid's pid column uses to nest rows.
                newItem.set("pid", item.getDynamicObject(FIELD_PARENT) == null ? Integer.valueOf(0) : item.getDynamicObject(FIELD_PARENT).getPkValue());
                // Each row triggers a separate single-record load, so building the grid takes one
                // query per node.
                newItem.set(FIELD_PROJECTKINDNUMBER, BusinessDataServiceHelper.loadSingle(item.getPkValue(), "bd_projectkind"));
                entries.add(newItem);
            }
            // Pushes the new rows into the model cache before the view update below.
            this.getModel().updateEntryCache(entries);
            this.getModel().updateCache();
        }
        TreeEntryGrid treeEntryGrid = this.getView().getControl(KEY_TREEENTRYENTITY);
        // The tree opens fully expanded.
        treeEntryGrid.setCollapse(false);
        this.getView().updateView(KEY_TREEENTRYENTITY);
    }

    // 禁用下级
    private void addAllEnableSons(Set<DynamicObject> enableSonList, List<Object> parentIds) {
        if ((parentIds == null) || (parentIds.isEmpty())) {
            return;
        }
        QFilter qFilter = new QFilter(FIELD_PARENT, "in", parentIds);
        qFilter.and(new QFilter(FIELD_ENABLE, "=", "1"));
        DynamicObject[] enableSons = BusinessDataServiceHelper.load(METADATA_PROJECTKIND, SELECTED_FIELDS,
                new QFilter[] { qFilter });
        ArrayList<Object> parentPkList = new ArrayList<>();
        if ((enableSons != null) && (enableSons.length > 0)) {
            for (DynamicObject son : enableSons) {
                son.set(FIELD_ENABLE,"0");
                enableSonList.add(son);
                parentPkList.add(son.getPkValue());
            }
        }
        addAllEnableSons(enableSonList, parentPkList);
    }
    // 获取所有下级叶子节点
    private void getAllLeafSons(Set<DynamicObject> leafSons, List<Object> parentIds) {
        if ((parentIds == null) || (parentIds.isEmpty())) {
            return;
        }
        QFilter qFilter = new QFilter(FIELD_PARENT, "in", parentIds);
        DynamicObject[] sons = BusinessDataServiceHelper.load(METADATA_PROJECTKIND, SELECTED_FIELDS,
                new QFilter[] { qFilter });
        ArrayList<Object> parentPkList = new ArrayList<>();
        if ((sons != null) && (sons.length > 0)) {
            for (DynamicObject son : sons) {
                boolean isLeaf = son.getBoolean(FIELD_ISLEAF);
                if(isLeaf){
                    leafSons.add(son);
                }else{
                    parentPkList.add(son.getPkValue());
                }
            }
        }
        getAllLeafSons(leafSons, parentPkList);
    }
    // 删除项目分类及所有下级节点
    private void deleteProjectKind(HashSet<Object> deleteIds, DynamicObject[] parents) {
        if((deleteIds == null) || (deleteIds.isEmpty())){
            return;
        }
        // Expands deleteIds in place with every descendant of the selected nodes, so children are
        // deleted with their ancestors.
        addAllSons(deleteIds, deleteIds);

        QFilter controlSettingFilter = new QFilter("projectkind", "in", deleteIds);
        try {
            DeleteServiceHelper.delete("pmbs_prokindctrlsetting",new QFilter[]{controlSettingFilter});
        }catch (Exception e ){
            log.error(e.getMessage());
        }
        QFilter majorTypeFilter = new QFilter("group", "in", deleteIds);
        try {
            DeleteServiceHelper.delete("pmpm_majortype",new QFilter[]{majorTypeFilter});
        }catch (Exception e ){
            log.error(e.getMessage());
        }
        // Deletes by primary key through the entity metadata, after the dependent records are
        // gone.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(METADATA_PROJECTKIND), deleteIds.toArray(new Object[deleteIds.size()]));

        LinkedList<DynamicObject> updateList = new LinkedList<>();
        for(DynamicObject parent : parents){
            // One query per parent checks whether any child is left after the deletion. The parent
            // records were loaded before the delete and are saved with only isleaf changed.
            QFilter qFilter = new QFilter(FIELD_PARENT, "=", parent.getPkValue());
            DynamicObject[] projectKinds = BusinessDataServiceHelper.load(METADATA_PROJECTKIND,"id",new QFilter[]{qFilter});
            if(projectKinds == null || projectKinds.length == 0){
                parent.set(FIELD_ISLEAF, true);
                updateList.add(parent);
            }
        }
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
    }

    /**
     * Adds every child of parentIds to ids. Only non-leaf children are walked further, and
     * recursion ends at the first level that returns no rows. For example, from {A}, where A has a
     * non-leaf child B and a leaf child C, B and C are added and the next call searches under {B}
     * only.
     */
    private void addAllSons(HashSet<Object> ids, HashSet<Object> parentIds) {
        DynamicObject[] sons = BusinessDataServiceHelper.load(METADATA_PROJECTKIND, SELECTED_FIELDS,
                new QFilter[]{new QFilter(FIELD_PARENT, "in", parentIds)});
        HashSet<Object> parentPkList = new HashSet<>();
        if ((sons != null) && (sons.length > 0)) {
            for (DynamicObject son : sons) {
                // 子节点非叶子节点
                boolean isLeaf = son.getBoolean(FIELD_ISLEAF);
                if (!isLeaf) {
                    parentPkList.add(son.getPkValue());
                }
                ids.add(son.getPkValue());
            }
            addAllSons(ids, parentPkList);
        }
    }

    // 返回选中单据
    private void doReturnData(DynamicObject[] projectKinds) {
        // Needs at least one loaded record; the caller only checks that a grid row is selected.
        // The first record is returned as selected, and then the form closes.
        ListSelectedRowCollection returnData = new ListSelectedRowCollection();
        ListSelectedRow returnProjectKind = new ListSelectedRow(projectKinds[0].getPkValue(), Boolean.TRUE);
        returnData.add(returnProjectKind);
        this.getView().returnDataToParent(returnData);
        this.getView().invokeOperation(OPERATE_CLOSE);

    }

    // 删除
    private void doDelete(DynamicObject[] projectKinds) {
        // Only picks the confirmation text: if any selected node has children, the warning says
        // all lower categories will be deleted too.
        boolean hasChild = false;
        for(DynamicObject projectKind : projectKinds){
            boolean isLeaf = projectKind.getBoolean(FIELD_ISLEAF);
            if(!isLeaf){
                hasChild = true;
                break;
            }
        }
        if(hasChild){
            this.getView().showConfirm(
                    ResManager.loadKDString("此次删除将同时删除所有下级项目分类、所有相关基础设置和基础资料，是否继续？", "ProjectKindListPlugin_14", "bd-assistant-formplugin"),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(CALLBACKKEY_DELETE, this));
        }else{
            this.getView().showConfirm(
                    ResManager.loadKDString("此次删除将同时删除所有相关基础设置和基础资料，是否继续？", "ProjectKindListPlugin_15", "bd-assistant-formplugin"),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(CALLBACKKEY_DELETE, this));
        }
    }

    // 禁用
    private void doDisable(DynamicObject[] projectKinds) {
        // If any selected node has children, only a confirmation is shown, and the cascade runs in
        // confirmDisable after Yes. Otherwise every node is a leaf, so they are disabled here at
        // once with no cascade. In that case the summary total is the number selected.
        int failCount = 0;
        StringBuilder failMessage = new StringBuilder();
        // 待禁用节点
        ArrayList<DynamicObject> updateList = new ArrayList<>();
        boolean showConfirm = false;
        for(DynamicObject projectKind : projectKinds){
            boolean isLeaf = projectKind.getBoolean(FIELD_ISLEAF);
            if(!isLeaf){
                showConfirm = true;
                break;
            }
        }

        if(showConfirm){
            this.getView().showConfirm(ResManager.loadKDString("禁用提示", "ProjectKindListPlugin_16", "bd-assistant-formplugin"), ResManager.loadKDString("选中项目分类有下级项目分类，此次禁用将禁用其所有下级项目分类，是否继续？", "ProjectKindListPlugin_17", "bd-assistant-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACKKEY_DISABLE,  this));
        }else{
            for(DynamicObject projectKind : projectKinds){
                String isEnable = projectKind.getString(FIELD_ENABLE);
                if("0".equals(isEnable)){
                    String formatText = String.format(ResManager.loadKDString( "%s：数据已为禁用状态。", "ProjectKindListPlugin_11", "bd-assistant-formplugin"), projectKind.getString(FIELD_NUMBER));
                    failMessage.append(formatText);
                    failCount++;
                    continue;
                }else{
                    projectKind.set(FIELD_ENABLE, "0");
                    updateList.add(projectKind);
                }
            }
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
            if(failCount > 0){
                if(projectKinds.length == 1){
                    this.getView().showTipNotification(failMessage.toString());
                }else{
                    String formatText = String.format(ResManager.loadKDString("共%1$s张单据，成功禁用%2$s张，失败%3$s张。", "ProjectKindListPlugin_12", "bd-assistant-formplugin"), projectKinds.length, updateList.size(), failCount);
                    this.getView().showConfirm(formatText, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                }
            }else{
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功", "ProjectKindListPlugin_13", "bd-assistant-formplugin"));
            }
            this.getView().invokeOperation(OPERATE_REFRESH);
        }
    }

    // 启用
    private void doEnable(DynamicObject[] projectKinds) {
        int failCount = 0;
        StringBuilder failMessage = new StringBuilder();
        // 待启用节点
        ArrayList<DynamicObject> updateList = new ArrayList<>();
        for(DynamicObject projectKind : projectKinds){

            String isEnable = projectKind.getString(FIELD_ENABLE);
            if("1".equals(isEnable)){
                String formatText = String.format(ResManager.loadKDString("%s：数据已为启用状态。", "ProjectKindListPlugin_18", "bd-assistant-formplugin"), projectKind.getString(FIELD_NUMBER));
                failMessage.append(formatText);
                failCount++;
                continue;
            }else{
                DynamicObject parent = projectKind.getDynamicObject(FIELD_PARENT);
                if(parent != null){
                    // The parent's state is the one loaded with this node, before any save in this
                    // loop, so enabling a parent in the same batch does not count for its
                    // children.
                    String parentEnable = parent.getString(FIELD_ENABLE);
                    if("0".equals(parentEnable)){
                        String formatText = String.format(ResManager.loadKDString("%s：父节点未启用。","ProjectKindListPlugin_19", "bd-assistant-formplugin"), projectKind.getString(FIELD_NUMBER));
                        failMessage.append(formatText);
                        failCount++;
                        continue;
                    }
                }
                projectKind.set(FIELD_ENABLE, "1");
                updateList.add(projectKind);
            }
        }
        // One save writes every node that passed. If all nodes failed, the array is empty.
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
        if(failCount > 0){
            if(projectKinds.length == 1){
                this.getView().showTipNotification(failMessage.toString());
            }else{
                String formatText = String.format(ResManager.loadKDString("共%1$s张单据，成功启用%2$s张，失败%3$s张。", "ProjectKindListPlugin_20", "bd-assistant-formplugin"), projectKinds.length, updateList.size(), failCount);
                this.getView().showConfirm(formatText, failMessage.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
            }
        }else{
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功", "ProjectKindListPlugin_21", "bd-assistant-formplugin"));
        }
        this.getView().invokeOperation(OPERATE_REFRESH);
    }
}
