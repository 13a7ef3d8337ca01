// Stand-in for the host's BillShowParameter: a bill form opened on a record (pk) in a status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() { return pkId; }

    public void setPkId(Object pkId) { this.pkId = pkId; }

    public void setBillStatus(BillOperationStatus billStatus) { this.billStatus = billStatus; }
}
