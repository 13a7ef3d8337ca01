// Stand-in for the host's AmountProp (a world field type).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
