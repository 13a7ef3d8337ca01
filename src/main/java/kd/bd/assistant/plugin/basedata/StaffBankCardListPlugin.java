/*
 * Sets the custom parameter "ismergerows" to true when the list initializes, and runs the
 * "refresh" operation each time a bill opened from the list closes.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.form.FormShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class StaffBankCardListPlugin extends AbstractListPlugin {
    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        showParameter.setCustomParam("ismergerows", true);
    }

    public void billClosedCallBack(BillClosedCallBackEvent e) {
        this.getView().invokeOperation("refresh");
    }
}
