// Stand-in for the host's ItemClassProp (a world field type; a reference).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
}
