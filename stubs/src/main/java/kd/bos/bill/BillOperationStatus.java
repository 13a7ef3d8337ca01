// Stand-in for the host's BillOperationStatus enum.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, AUDIT, SUBMIT
}
