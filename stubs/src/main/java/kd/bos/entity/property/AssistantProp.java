// Stand-in for the host's AssistantProp (a world "assistant" field: a reference to bos_assistantdata_detail).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private long asstTypeId;

    public AssistantProp() {
        setBaseEntityId("bos_assistantdata_detail");
    }

    public long getAsstTypeId() { return asstTypeId; }

    public void setAsstTypeId(long asstTypeId) { this.asstTypeId = asstTypeId; }
}
