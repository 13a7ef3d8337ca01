// Stand-in for the host's QtyProp (a world "qty" field); its unit field is named by "unit" in the world file.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    private String relatedUnit;

    public String getRelatedUnit() { return relatedUnit; }

    public void setRelatedUnit(String relatedUnit) { this.relatedUnit = relatedUnit; }
}
