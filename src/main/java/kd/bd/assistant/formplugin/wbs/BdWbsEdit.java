/*
 * Prepares a new or copied WBS record from its project. For a new record, a project passed in the
 * show parameter "project" is written to the project field; BdWbsListPlugin sets this parameter
 * when a record is added from the list. For both new and copied records, setParamValue reads the
 * project's group and copies isplan, ischeck and isinvoice from the matching bd_projectparam
 * record.
 */
package kd.bd.assistant.formplugin.wbs;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BdWbsEdit extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        // 项目设置
        final Object project = this.getView().getFormShowParameter().getCustomParam("project");
        // Without the parameter, any project already in the model is still used below.
        if (project != null) {
            this.getModel().setValue("project", project);
        }
        final Object projectObj = this.getModel().getValue("project");
        this.setParamValue(projectObj);
    }

    @Override
    public void afterCopyData(final EventObject e) {
        super.afterCopyData(e);
        final Object projectObj = this.getModel().getValue("project");
        this.setParamValue(projectObj);
    }

    private void setParamValue(final Object projectObj) {
        if (projectObj != null) {
            // The project field holds a base-data object, so its group id is read through
            // "group.id".
            final long projectKindId = ((DynamicObject) projectObj).getLong("group.id");
            // 项目分组对应的项目参数
            QFilter qFilter = new QFilter("projectkind", "=", projectKindId);
            // Only parameters with status C and enable 1 are used. If none match, the three flags
            // keep their current values.
            qFilter.and(new QFilter("status", "=", "C"));
            qFilter.and(new QFilter("enable", "=", "1"));
            final DynamicObject paramDyn = QueryServiceHelper.queryOne("bd_projectparam",
                    "isplan, ischeck, isinvoice", new QFilter[] {qFilter});
            if (paramDyn != null) {
                this.getModel().setValue("isplan", paramDyn.get("isplan"));
                this.getModel().setValue("ischeck", paramDyn.get("ischeck"));
                this.getModel().setValue("isinvoice", paramDyn.get("isinvoice"));
            }
        }
    }
}
