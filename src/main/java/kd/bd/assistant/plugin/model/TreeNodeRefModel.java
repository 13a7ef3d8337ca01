package kd.bd.assistant.plugin.model;

/**
 * One record to show as a child node of a typed tree: its name, its node type and the pk of the record.
 */
public class TreeNodeRefModel {
    private String nodeName;
    private TreeNodeTypeModel nodeType;
    /**
     * Becomes part of the child's node id through its string form, so it must not contain "/".
     */
    private Object refEntityPkValue;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public TreeNodeTypeModel getNodeType() {
        return nodeType;
    }

    public void setNodeType(TreeNodeTypeModel nodeType) {
        this.nodeType = nodeType;
    }

    public Object getRefEntityPkValue() {
        return refEntityPkValue;
    }

    public void setRefEntityPkValue(Object refEntityPkValue) {
        this.refEntityPkValue = refEntityPkValue;
    }
}
