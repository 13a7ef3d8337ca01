// Stand-in for the host's DefaultEntityOperate: an operation that runs on the entity's data.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
}
