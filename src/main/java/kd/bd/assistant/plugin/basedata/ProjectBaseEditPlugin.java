/*
 * Handles the project base data edit form. Before save, save-and-new or submit, it cancels the
 * operation when the plan begin date is after the end date. In edit status it also cancels when
 * the chosen parent is the project itself or one of its descendants. After a successful submit,
 * unsubmit, audit or unaudit it refreshes the page. Field changes keep the parent in the same
 * project group and copy the creating organization into the use and managing organizations.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Date;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectBaseEditPlugin extends AbstractBasePlugIn {

    /**
     * The project category lives in the field named "group".
     */
    private static final String KIND = "group";
    private static final String PARENT = "parent";
    private static final String CREATEORG = "createorg";
    private static final String USEORG = "useorg";
    private static final String ORG = "org";

    private static final String OPERATE_SAVE = "save";
    private static final String OPERATE_SUBMIT = "submit";
    private static final String OPERATE_UNSUBMIT = "unsubmit";
    private static final String OPERATE_REFRESH = "refresh";
    private static final String OPERATE_AUDIT = "audit";
    private static final String OPERATE_UNAUDIT = "unaudit";
    private static final String OPERATE_SAVEANDNEW = "saveandnew";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OPERATE_SAVE:
            case OPERATE_SAVEANDNEW:
            case OPERATE_SUBMIT:
                Date begin = (Date) getModel().getValue("planbegindate");
                Date end = (Date) getModel().getValue("planenddate");
                // The check is skipped if either date is empty, and equal dates pass.
                if (begin != null && end != null && begin.after(end)) {
                    getView().showTipNotification(ResManager.loadKDString("计划完成日期不能早于计划开始日期。",
                            "ProjectBaseEditPlugin_0", "bd-assistant-formplugin", new Object[0]));
                    // Cancelling does not stop the method, so the parent check below still runs
                    // and may show a second notice.
                    args.setCancel(true);
                }
                // 上级节点不能选择本身或下级节点
                OperationStatus status = getView().getFormShowParameter().getStatus();
                // Runs only in edit status, where the record already exists and has a stored long
                // number to compare against.
                if (status != null && status.equals(OperationStatus.EDIT)) {
                    Object id = getModel().getValue("id");
                    // The long number comes from the saved record, not the form, so it is the
                    // project's current position in the tree.
                    DynamicObject oldPro = BusinessDataServiceHelper.loadSingle(id, "bd_project");
                    String longNumber = oldPro.getString("longnumber");
                    DynamicObject parentPro = (DynamicObject) getModel().getValue(PARENT);
                    if (parentPro != null) {
                        // Both ids are compared as strings so numeric and string key types still
                        // match.
                        if (parentPro.getPkValue().toString().equals(id.toString())) {
                            getView().showTipNotification(ResManager.loadKDString("不能选择本身作为上级。。",
                                    "ProjectBaseEditPlugin_1", "bd-assistant-formplugin", new Object[0]));
                            args.setCancel(true);
                        } else if ((parentPro.getString("longnumber") + "!").startsWith(longNumber + "!")) {
                            getView().showTipNotification(ResManager.loadKDString("不能选择下级节点作为上级。",
                                    "ProjectBaseEditPlugin_2", "bd-assistant-formplugin", new Object[0]));
                            args.setCancel(true);
                        }
                    }
                }
                break;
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
        // A null or failed result skips the refresh.
        if (operationResult != null && operationResult.isSuccess()) {
            switch (operateKey) {
                case OPERATE_SUBMIT:
                case OPERATE_UNSUBMIT:
                case OPERATE_AUDIT:
                case OPERATE_UNAUDIT:
                    // 单据状态改变后刷新页面
                    getView().invokeOperation(OPERATE_REFRESH);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (name) {
            case KIND:
                // 上级节点必须选择同一项目类别的项目或不选
                DynamicObject parentPro = (DynamicObject) getModel().getValue(PARENT);
                if (parentPro != null) {
                    DynamicObject parentProKind = parentPro.getDynamicObject(KIND);
                    // The parent is cleared when its group and the new group differ: one is empty
                    // and the other is not, or both are set but have different keys. When both are
                    // empty, the parent is kept.
                    if ((parentProKind == null && newValue != null) || (parentProKind != null && newValue == null) ||
                            (parentProKind != null && newValue != null
                                    && !parentProKind.getPkValue().equals(((DynamicObject) newValue).getPkValue()))) {
                        getModel().setValue(PARENT, null);
                    }
                }
                break;
            case CREATEORG:
                // 创建组织变更，同步使用组织和管理组织
                getModel().setValue(USEORG, newValue);
                getModel().setValue(ORG, newValue);
                break;
            default:
                break;
        }
    }
}
