/*
 * Drives the mapping list. Enable and disable toolbar clicks are held behind a confirmation and
 * run only after a Yes. The business bill chosen in the list's custom filter is kept in the page
 * cache: filterContainerSearchClick stores it, and beforeShowBill passes it as the businessbill
 * custom parameter of any bill opened from the list. A form that reads that parameter, as
 * CostCenterFieldEditPlugin's afterCreateNewData does, can then pre-fill new records.
 */
package kd.bos.orgview.costcenter;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class CostCenterFieldListPlugin extends AbstractListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey=evt.getItemKey();
        switch (itemKey) {
            case "tblenable":
                this.getView().showConfirm(ResManager.loadKDString("启用配置，配置单据业务执行时将自动填充成本中心字段，是否继续？", "CostCenterFieldListPlugin_0", "bd-assistant-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("enable", this));
                // The operation is not run here; confirmCallBack invokes it once the user answers
                // Yes.
                evt.setCancel(true);
                break;
            case "tbldisable":
                this.getView().showConfirm(ResManager.loadKDString("禁用配置，单据的成本中心字段将停止自动填充服务，是否继续？", "CostCenterFieldListPlugin_1", "bd-assistant-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("disable", this));
                evt.setCancel(true);
                break;
            default:
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        // 获取过滤条件
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilter = filterValues.get("customfilter");
        // Without custom filter conditions there is nothing to remember.
        if (customFilter == null || customFilter.isEmpty())
            return;

        for (Map<String, List<Object>> map : customFilter) {
            List<Object> names = map.get("FieldName");
            // The formatted key is "businessbill.id", the field name the filter uses for the
            // business bill.
            String businessBill = String.format("%s.id", "businessbill");
            // Each entry is matched on its first field name. The first value of a match is cached
            // as a string, and when several entries match, the last one wins.
            if (businessBill.equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals != null && vals.size() > 0) {
                    getPageCache().put("businessbill", String.valueOf(vals.get(0)));
                }
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);

        // Null when no search has cached a bill; the bill then opens without the parameter.
        String businessBill = getPageCache().get("businessbill");
        if (businessBill != null) {
            BillShowParameter paramter = e.getParameter();
            paramter.setCustomParam("businessbill", businessBill);
        }

    }

    /**
     * 确认框调用回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Ids match those given in beforeItemClick; a Cancel answer leaves the records unchanged.
        if ("enable".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            this.getView().invokeOperation("enable");
        } else if ("disable".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            this.getView().invokeOperation("disable");
        }

    }

}
