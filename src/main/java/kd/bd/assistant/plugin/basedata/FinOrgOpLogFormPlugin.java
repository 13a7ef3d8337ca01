/*
 * Shows an operation-log list narrowed by the business app, business object and, optionally, a
 * record number passed in as custom parameters. Clicking a user name in that list opens the acting
 * user's form in a modal window.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bd.assistant.helper.ShowFormHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FinOrgOpLogFormPlugin extends AbstractFormPlugin {

    public final static String BILL_LIST = "billlistap";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Setting the filter before binding means the list is already narrowed on its first load.
        addLogFilter();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl(BILL_LIST);
        billList.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();
            if (StringUtils.equals(fieldName, "user_name")) {
                ListSelectedRow currRow = billList.getCurrentSelectedRowInfo();
                // The selected log row is loaded to reach its "user" reference, whose primary key
                // then opens the bos_user form.
                DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache(
                        currRow.getPrimaryKeyValue(),
                        "bos_log_operation"
                );

                DynamicObject user = log.getDynamicObject("user");
                ShowFormHelper.viewBaseForm(this.getView(), "bos_user",
                        ShowType.Modal, user.getPkValue());
            }
        });
    }

    private void addLogFilter() {
        FormShowParameter showPara = this.getView().getFormShowParameter();
        Object number = showPara.getCustomParam("number");
        Object bizApp = showPara.getCustomParam("biz_app");
        Object bizObj = showPara.getCustomParam("biz_obj");
        QFilter filter;
        // Without "biz_app", only the business object number is matched.
        if (bizApp != null) {
            filter = new QFilter("bizapp.number", "=", bizApp).and(new QFilter("bizobj.number", "=", bizObj));
        } else {
            filter = new QFilter("bizobj.number", "=", bizObj);
        }
        if (number != null) {
            // Formats the localized "编号%s%%" text with the number; "%%" becomes a literal "%"
            // wildcard, so number "B001" gives the prefix followed by "B001%" and matches
            // descriptions starting with that text.
            filter = filter.and(new QFilter(
                    "opdescription",
                    "like",
                    String.format(ResManager.loadKDString(
                            "编号%s%%" ,
                            "FinOrgOpLogFormPlugin_0",
                            "bos-bd-formplugin",
                            new Object[0]),
                            number
                    )
            ));
        }
        BillList billList = this.getControl(BILL_LIST);
        billList.setFilter(filter);
    }
}
