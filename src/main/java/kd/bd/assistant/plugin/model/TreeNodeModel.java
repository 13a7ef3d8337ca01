package kd.bd.assistant.plugin.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * A node of a typed tree read back from its id. A child's id is its parent's id (none for the root), "/", then
 * "TYPE#PK", so the id alone gives the node's type and record and those of all its ancestors.
 */
public class TreeNodeModel {
    private static final String PATH_SEPARATOR = "/";
    private static final String TYPE_SEPARATOR = "#";

    private final String nodeId;
    private final boolean root;
    /** From the top of the path down: [type, pk] of each level. */
    private final List<Object[]> path = new ArrayList<>();

    public TreeNodeModel(TreeNode node, TreeNode rootNode, List<TreeNodeTypeModel> types) {
        // A null node stands for the root.
        this.nodeId = node == null ? rootNode.getId() : node.getId();
        this.root = node == null || nodeId == null || nodeId.equals(rootNode.getId());
        if (!root) {
            // For example, "A#1/B#2" gives [[A, "1"], [B, "2"]]. Every level must contain "#"; a
            // level without one throws.
            for (String level : nodeId.split(PATH_SEPARATOR)) {
                int at = level.indexOf(TYPE_SEPARATOR);
                String typeName = level.substring(0, at);
                // An unknown type name gives a null type. Pks stay as strings.
                TreeNodeTypeModel type = types.stream().filter(t -> t.getName().equals(typeName)).findFirst().orElse(null);
                path.add(new Object[] {type, level.substring(at + 1)});
            }
        }
    }

    public boolean isRoot() {
        return root;
    }

    public String getNodeId() {
        return nodeId;
    }

    public TreeNodeTypeModel getNodeType() {
        return root ? TreeNodeTypeModel.ROOT : (TreeNodeTypeModel) path.get(path.size() - 1)[0];
    }

    public TreeNodeTypeModel.LeafMode getLeafMode() {
        // Null when the type name was not found.
        return getNodeType() == null ? null : getNodeType().getLeafMode();
    }

    public Object getRefEntityPkValue() {
        return root ? null : path.get(path.size() - 1)[1];
    }

    /** The pk of the nearest node of that type, this node or one of its ancestors; null if there is none. */
    public Object getParentRefEntityPkValue(TreeNodeTypeModel type) {
        for (int i = path.size() - 1; i >= 0; i--) {
            // Compared by identity, so the caller must pass the same instance as the one in the
            // list given to the constructor.
            if (path.get(i)[0] == type) {
                return path.get(i)[1];
            }
        }
        return null;
    }

    public String generateChildNodeId(TreeNodeRefModel child) {
        String level = child.getNodeType().getName() + TYPE_SEPARATOR + child.getRefEntityPkValue();
        // Children of the root get a bare level. The pk is written with its string form, so it
        // must not contain "/".
        return root ? level : nodeId + PATH_SEPARATOR + level;
    }
}
