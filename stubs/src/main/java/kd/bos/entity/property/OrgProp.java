// Stand-in for the host's OrgProp (a world "org" field: a reference to bos_org, with its org function).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private String orgFunc = "";

    public OrgProp() {
        setBaseEntityId("bos_org");
    }

    public String getOrgFunc() { return orgFunc; }

    public void setOrgFunc(String orgFunc) { this.orgFunc = orgFunc; }
}
