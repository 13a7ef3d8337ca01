// Stand-in for the host's Save operation.
package kd.bos.entity.operate;

public class Save extends DefaultEntityOperate {
}
