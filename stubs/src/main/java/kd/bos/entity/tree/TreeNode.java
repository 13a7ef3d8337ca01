// Stand-in for the host's TreeNode: a node of a tree control (id, parent id, text, children).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private String id;
    private String parentid;
    private String text;
    private String longNumber;
    private List<TreeNode> children;
    private boolean isOpened;
    private boolean expend;
    private boolean leaf;
    private Object data;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getParentid() { return parentid; }

    public void setParentid(String parentid) { this.parentid = parentid; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public String getLongNumber() { return longNumber; }

    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }

    public List<TreeNode> getChildren() { return children; }

    public void setChildren(List<TreeNode> children) { this.children = children; }

    public boolean getIsOpened() { return isOpened; }

    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }

    public void setExpend(boolean expend) { this.expend = expend; }

    public boolean isLeaf() { return leaf; }

    public void setLeaf(boolean leaf) { this.leaf = leaf; }

    public Object getData() { return data; }

    public void setData(Object data) { this.data = data; }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (nodes != null) {
            nodes.forEach(this::addChild);
        }
    }

    /** Removes the node with that id, with its children, wherever it stands below this node. */
    public void deleteChildNode(String childId) {
        if (children != null) {
            children.removeIf(c -> c.getId() != null && c.getId().equals(childId));
            children.forEach(c -> c.deleteChildNode(childId));
        }
    }

    /** The node with that id in this subtree, looking at most depth levels down. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode found = c.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public TreeNode getTreeNode(String nodeId) { return getTreeNode(nodeId, Integer.MAX_VALUE); }

    /** The level of the node with that id, this node being at level; -1 when this subtree does not hold it. */
    public int getNodeLevel(String nodeId, int level) {
        if (nodeId != null && nodeId.equals(id)) {
            return level;
        }
        if (children != null) {
            for (TreeNode c : children) {
                int found = c.getNodeLevel(nodeId, level + 1);
                if (found >= 0) {
                    return found;
                }
            }
        }
        return -1;
    }

    @Override
    public String toString() { return id + ":" + text; }
}
