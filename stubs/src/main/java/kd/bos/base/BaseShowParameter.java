// Stand-in for the host's BaseShowParameter: a base-data form opened on a record.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
