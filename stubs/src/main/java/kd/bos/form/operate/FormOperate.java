// Stand-in for the host's FormOperate: an operation started from a form.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
