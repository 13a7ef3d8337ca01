/*
 * Adds a batch rename of travel user sub-accounts to a list view. Clicking the batch toolbar item
 * is first checked in beforeItemClick, which cancels the click when no rows are selected.
 * Otherwise itemClick opens the er_batchedit_accountname form as a modal dialog, with a close
 * callback keyed by that same id. When the dialog closes, closedCallBack reads the "editValue" it
 * returned and loads the selected rows by primary key. It then writes the value into
 * subaccountname on each row, saves them together and refreshes the list. Any exception in that
 * step is logged and shown to the user with the request's trace id.
 */
package kd.bd.assistant.formplugin.er.server.ctrip;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 携程差旅用户子账户list界面插件
 */

public class ErCTTripUserSubAccountListPlugin  extends AbstractListPlugin {

    /**
     * Used only to log failures of the batch save in closedCallBack.
     */
    private static Log logger = LogFactory.getLog(ErCTTripUserSubAccountListPlugin.class);

    //批量修改
    private static final String  BTN_BATCH = "batcheditaccountname";

    @Override
    public void registerListener(EventObject e) {
        // Only the toolbar keyed "toolbarap" is registered, so beforeItemClick and itemClick fire
        // only for its items.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Other toolbar items are left to the framework's default handling.
        if (!StringUtils.equals(itemKey, BTN_BATCH)){
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("er_batchedit_accountname");
        // The callback's action id must equal the string that closedCallBack checks, or the
        // returned value is ignored.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_batchedit_accountname"));
        formShowParameter.setParentPageId(this.getView().getPageId());
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        IListView listView = (IListView)this.getView();
        // beforeItemClick runs before itemClick, so cancelling the event here keeps the dialog
        // from opening.
        if(evt.getItemKey().equals(BTN_BATCH)){
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            int selectedSize = selectedRows.size();
            if(selectedSize == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据进行修改。", "ErCTTripUserSubAccountListPlugin_2", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String action = closedCallBackEvent.getActionId();

        try{
            // Callbacks from any other dialog opened by this list are ignored.
            if (!action.equals("er_batchedit_accountname")) {
                return;
            }
            Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
            // A null map means the dialog closed without returning data, so no row is changed.
            if(returnData == null){
                return ;
            }

            IListView listView = (IListView)this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();

            Object editValue = returnData.get("editValue");
            // An empty string is not null, so a dialog that returns "" goes on and blanks the name
            // of every selected row.
            if(Objects.isNull(editValue)){
                return;
            }
            String waitUpdateValue = editValue.toString();


            // These are the keys of the list's current selection, used as the id filter in the
            // load below.
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

            //根据主键获取实体
            DynamicObject[] subAccounts = BusinessDataServiceHelper.load("er_corpusersubaccount",
                    "id,modifytime,subaccountname", new QFilter[]{new QFilter("id", "in",
                            primaryKeyValues)});
            // If none of the selected ids are found, nothing is saved and no message is shown.
            if(subAccounts ==null || subAccounts.length==0){
                return;
            }
            // Every loaded row gets the same new name.
            for (DynamicObject dynamicObject : subAccounts) {
                dynamicObject.set("subaccountname", waitUpdateValue);
            }
            // All rows are saved in a single call, and the refresh that follows makes the list
            // show the new names.
            SaveServiceHelper.save(subAccounts);
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "OrderBillListForEM_2", "fi-er-formplugin", new Object[0]));
        }catch (Exception e){
            logger.error("批量修改子账户error:",e);
            // The trace id is put into the localized message so the failure can be matched to the
            // logged stack trace.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("批量修改失败,请查看traceId:%s", "ErCTTripUserSubAccountListPlugin_3", "fi-er-formplugin", new Object[0]), RequestContext.get().getTraceId()));
        }




    }
}
