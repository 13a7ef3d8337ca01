/*
 * Drives the project edit form. When data is bound, it prefills the parent project or the project
 * kind from the form's custom parameters. Before save, save-and-new or submit, it gathers isleaf
 * changes for the old and new parent projects, checks the plan dates and the chosen parent, and
 * writes those changes only if nothing cancelled the operation. After a successful workflow
 * operation it refreshes the form. Field changes keep the organisation fields in step and clear a
 * parent whose kind no longer matches. The parent picker is limited to project kinds and
 * organisations the current user has permission for.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.assistant.projectkind.ProjectKindTreeService;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description: 项目编辑表单插件
 */
public class ProjectEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * 项目类别
     */
    private static final String KIND = "group";
    /**
     * 上级项目
     */
    private static final String PARENT = "parent";
    /**
     * 创建组织
     */
    private static final String CREATEORG = "createorg";
    /**
     * 使用组织
     */
    private static final String USEORG = "useorg";
    /**
     * 归属组织
     */
    private static final String ORG = "org";

    /**
     * 保存
     */
    private static final String OPERATE_SAVE = "save";

    /**
     * 提交
     */
    private static final String OPERATE_SUBMIT = "submit";

    /**
     * 撤销
     */
    private static final String OPERATE_UNSUBMIT = "unsubmit";

    /**
     * 刷新
     */
    private static final String OPERATE_REFRESH = "refresh";

    /**
     * 审核
     */
    private static final String OPERATE_AUDIT = "audit";

    /**
     * 反审核
     */
    private static final String OPERATE_UNAUDIT = "unaudit";

    /**
     * 保存并新建
     */
    private static final String OPERATE_SAVEANDNEW = "saveandnew";

    /**
     * Kept for the life of the plugin and used only when the parent picker opens, to load the kind
     * tree for the permitted organisations.
     */
    private ProjectKindTreeService projectKindTreeService = new ProjectKindTreeService();


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Set when the form is opened to add a child under an existing project; the parent is
        // fixed and the kind is copied from that parent, so the kind-change handler in
        // propertyChanged finds matching kinds and keeps the parent.
        Long parentProId = (Long) this.getView().getFormShowParameter().getCustomParam("parentProId");
        if (parentProId != null) {
            this.getModel().setValue(PARENT, parentProId);
            DynamicObject parentPro = BusinessDataServiceHelper.loadSingle(parentProId, "bd_project");
            this.getModel().setValue(KIND, parentPro.get(KIND));
        } else {
            // Only read when no parent was passed; a parent's kind always takes precedence over a
            // kind selected elsewhere.
            String projectKindId = (String) this.getView().getFormShowParameter().getCustomParam("projectKindId");
            // 类别id含“-”时不回填项目类别
            if (StringUtils.isNotBlank(projectKindId) && !projectKindId.contains("-")) {
                this.getModel().setValue(KIND, projectKindId);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        //重写保存逻辑，判断父节点的叶子节点字段
        switch (operateKey) {
            case OPERATE_SAVE:
            case OPERATE_SAVEANDNEW:
            case OPERATE_SUBMIT: {
                //判断有没有上级项目
                DynamicObject parentNow = (DynamicObject) this.getModel().getValue(PARENT);
                // A new record is told apart from a stored one by looking its id up in the
                // database, not by the form status.
                Object pkId = this.getModel().getValue("id");
                boolean isSaved = QueryServiceHelper.exists("bd_project", pkId);
                // The parents' isleaf changes are gathered here and saved after the checks below.
                List<DynamicObject> leafUpdates = new ArrayList<>();
                // New record with a real parent (pk not 0): only the parent needs to become a
                // non-leaf, since no old parent can lose a child.
                if (!isSaved && parentNow != null && (Long) parentNow.getPkValue() != 0L) {
                    //有上级项目，将上级项目设置为非叶子
                    DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentNow.getPkValue(), "bd_project");
                    if (parent != null) {
                        parent.set("isleaf", false);
                        leafUpdates.add(parent);
                    }
                } else if (isSaved) {
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(pkId, "bd_project");
                    //已保存到数据库，判断是否编辑上级项目
                    if (project != null) {
                        //判断是否编辑上级项目
                        DynamicObject dbParent = project.getDynamicObject(PARENT);
                        DynamicObject parent = (DynamicObject) this.getModel().getValue(PARENT);
                        if (dbParent != null) {
                            Object oldParentPK = dbParent.getPkValue();
                            //判断数据库中原上级是否还有其他下级
                            QFilter parentExMeFilter = new QFilter("parent", "=", oldParentPK);
                            parentExMeFilter.and(new QFilter("id", "!=", pkId));
                            // The query excludes this record. For example, if old parent P has
                            // children A (this one) and B, B is found and P stays a non-leaf; if A
                            // is P's only child, nothing is found and P becomes a leaf.
                            DynamicObject[] otherChildren = BusinessDataServiceHelper.load("bd_project", "id,parent", parentExMeFilter.toArray());
                            if (otherChildren.length < 1) {
                                // 没有其他下级，则原先父节点设为叶子
                                DynamicObject oldParent = BusinessDataServiceHelper.loadSingle(oldParentPK, "bd_project");
                                oldParent.set("isleaf", true);
                                leafUpdates.add(oldParent);
                            }
                        }
                        // The new parent is written even if it already was a non-leaf. When the
                        // parent is unchanged, the old-parent step above finds no other child,
                        // sets it to leaf, and this step, saved after it, sets it back to non-leaf.
                        if (parent != null) {
                            Object newParentPK = parent.getPkValue();
                            DynamicObject newParent = BusinessDataServiceHelper.loadSingle(newParentPK, "bd_project");
                            //将新父级设为非叶子
                            if (newParent.getBoolean("isleaf")) {
                                newParent.set("isleaf", false);
                            }
                            leafUpdates.add(newParent);
                        }
                    }
                }

                //判断计划字段时间，开始日期/计划日期
                Date begin = (Date) this.getModel().getValue("planbegindate");
                Date end = (Date) this.getModel().getValue("planenddate");
                // Both dates must be filled to be checked, and after is strict, so equal begin and
                // end dates pass.
                if (begin != null && end != null && begin.after(end)) {
                    this.getView().showTipNotification(ResManager.loadKDString("计划完成日期不能早于计划开始日期", "ProjectEditPlugin_0", "bd-assistant-formplugin", new Object[0]));
                    // Cancelling here also keeps the isleaf changes gathered above from being saved.
                    args.setCancel(true);
                }
                //判断上级项目是否合法，长编码包含，上级项目不能选择自己和自己的子项目
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // Only in edit status, where the record already has a stored long number to
                // compare against.
                if (null != status && status.equals(OperationStatus.EDIT)) {
                    Object id = this.getModel().getValue("id");
                    DynamicObject oldPro = BusinessDataServiceHelper.loadSingle(id, "bd_project");
                    String longnumber = oldPro.getString("longnumber");
                    DynamicObject parentPro = (DynamicObject) this.getModel().getValue(PARENT);
                    if (parentPro != null) {
                        // Ids are compared as strings, so the check does not depend on the boxed
                        // numeric type each side returns.
                        if (parentPro.getPkValue().toString().equals(id.toString())) {
                            this.getView().showTipNotification(ResManager.loadKDString("不能选择本身作为上级", "ProjectEditPlugin_1", "bd-assistant-formplugin", new Object[0]));
                            args.setCancel(true);
                            // Leaving the switch here skips the isleaf writes below as well as the
                            // long-number check.
                            break;
                        }
                        // Long numbers are paths of numbers joined by "!", so a parent whose long
                        // number starts with this record's long number and "!" lies in this
                        // record's subtree. Picking it would create a cycle.
                        if ((parentPro.getString("longnumber") + "!").startsWith(longnumber + "!")) {
                            this.getView().showTipNotification(ResManager.loadKDString("不能选择下级节点作为上级", "ProjectEditPlugin_2", "bd-assistant-formplugin", new Object[0]));
                            args.setCancel(true);
                            break;
                        }
                    }
                }
                // Each parent is updated on its own, in gathering order, during the
                // before-operation step and apart from the save of the record itself; that order
                // is what lets the new parent's write come after the old parent's.
                if (!args.isCancel()) {
                    leafUpdates.forEach(SaveServiceHelper::update);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Plain save and save-and-new are not listed, so only status-changing operations reload
        // the form, and only when they succeed.
        if (operationResult != null && operationResult.isSuccess()) {
            switch (operateKey) {
                case OPERATE_SUBMIT:
                case OPERATE_UNSUBMIT:
                case OPERATE_AUDIT:
                case OPERATE_UNAUDIT: {
                    //刷新页面
                    this.getView().invokeOperation(OPERATE_REFRESH);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is used, so a change touching several rows is
        // handled as a single-row change.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (name) {
            //创建组织，使用组织，归属组织联动设置
            case CREATEORG: {
                // Picking a creating organisation overwrites both the using and the owning
                // organisation with the same value.
                this.getModel().setValue(USEORG, newValue);
                this.getModel().setValue(ORG, newValue);
                break;
            }
            case KIND: {
                DynamicObject parentPro = (DynamicObject) this.getModel().getValue("parent");
                if (parentPro != null) {
                    DynamicObject parentProkind = parentPro.getDynamicObject(KIND);
                    // The parent is cleared whenever its kind and the new kind differ, including
                    // when only one of them is empty. For example, a parent of kind K1 and a newly
                    // picked K2 clears it, while two empty kinds keep it.
                    if (((parentProkind == null) && (newValue != null)) || ((parentProkind != null) && (newValue == null)) || (
                            (parentProkind != null) && (newValue != null) && (!parentProkind.getPkValue().equals(((DynamicObject) newValue)
                                    .getPkValue())))) {
                        this.getModel().setValue("parent", null);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration beforeF7Select would not run for the parent field.
        BasedataEdit parentEdit = this.getControl("parent");
        parentEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (key) {
            case PARENT: {
                //根据当前用户查询有权限使用的项目类别基础资料规则的组织
                List<Long> permOrgList = this.getAllPermOrgsByPermItem("15", String.valueOf(RequestContext.get().getCurrUserId()), this.getView().getFormShowParameter().getAppId(), "bd_projectkind", "47150e89000000ac");
                //然后通过有权限的组织，查询具有权限的项目类别树, 先添加高级过滤器，按照多组织，查询合法的项目类别
                List<DynamicObject> projectKindList = projectKindTreeService.getTreeDataByOrgList(permOrgList);
                List<Object> projectKindIds = projectKindList.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());

                List<QFilter> listFilters = param.getListFilterParameter().getQFilters();
                List<QFilter> treeFilters = param.getTreeFilterParameter().getQFilters();
                // The tree filter limits the kind tree shown next to the list to the permitted
                // kinds.
                treeFilters.add(new QFilter("id", "in", projectKindIds));
                //无类别的项目按组织的基础资料权限过滤
                QFilter orgNotKindFilter = new QFilter("group", "=", 0L);
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project", permOrgList, false);
                orgNotKindFilter = orgNotKindFilter.and(baseDataFilter);

                QFilter kindFilter = new QFilter("group", "in", projectKindIds);
                // A project qualifies if its kind is one of the permitted kinds, or if it has no
                // kind (group 0) and passes the organisation base-data filter for the permitted
                // organisations.
                listFilters.add(kindFilter.or(orgNotKindFilter));
                param.setCustomParam("ParentF7", true);
                break;
            }
            default:
                break;
        }
    }


    /**
     * Returns the explicit list of permitted organisations, unless the user has permission on
     * every organisation; in that case it returns the subordinates of the root organisation from
     * OrgUnitServiceHelper. The user id arrives as a string and is parsed back to a long.
     */
    private List<Long> getAllPermOrgsByPermItem(String orgViewType, String userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), orgViewType, appId, entityNum, permItemId);
        if (result.hasAllOrgPerm()) {
            List<Long> orgList = new ArrayList(10);
            orgList.add(OrgUnitServiceHelper.getRootOrgId());
            return OrgUnitServiceHelper.getAllSubordinateOrgs(15L, orgList, true);
        }
        return result.getHasPermOrgs();
    }
}
