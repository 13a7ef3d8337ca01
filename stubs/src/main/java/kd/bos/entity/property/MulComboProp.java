// Stand-in for the host's MulComboProp (a world "mulcombo" field: values joined as ",A,B,").
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
