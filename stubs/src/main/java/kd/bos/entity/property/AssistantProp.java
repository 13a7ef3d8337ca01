// Stand-in for the host's AssistantProp (a world "assistant" field: a reference to bos_assistantdata_detail).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private String asstTypeId;

    public AssistantProp() {
        setBaseEntityId("bos_assistantdata_detail");
    }

    public String getAsstTypeId() { return asstTypeId; }

    public void setAsstTypeId(String asstTypeId) { this.asstTypeId = asstTypeId; }
}
