// Stand-in for the host's Refresh operation: the form reloads its data.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Refresh extends FormOperate {
}
