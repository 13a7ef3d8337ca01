// Stand-in for the host's Donothing operation: no data change; plug-ins give it meaning.
package kd.bos.entity.operate;

public class Donothing extends DefaultEntityOperate {
}
