// Stand-in for the host's New operation: a new record in the form.
package kd.bos.form.operate;

public class New extends FormOperate {
}
