// Stand-in for the host's MaterielProp (a world field type; a reference).
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
