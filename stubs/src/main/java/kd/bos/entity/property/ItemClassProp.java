// Stand-in for the host's ItemClassProp (a world "itemclass" field): a reference whose entity is fixed ("entity") or
// named by the value of another field of the record ("typefield", an itemclasstype field).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() { return typePropName; }

    public void setTypePropName(String typePropName) { this.typePropName = typePropName; }
}
