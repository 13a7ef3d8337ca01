// Stand-in for the host's UserProp (a world field type; a reference to bos_user).
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
    public UserProp() {
        setBaseEntityId("bos_user");
    }
}
