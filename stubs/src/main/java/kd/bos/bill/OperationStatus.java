// Stand-in for the host's OperationStatus enum.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
