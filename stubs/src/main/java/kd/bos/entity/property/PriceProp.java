// Stand-in for the host's PriceProp (a world field type).
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
