package kd.bd.assistant.plugin.model;

/**
 * The type of a node of a typed tree (AbstractFinTreeListPlugin): its name, the type of its parent and whether its
 * nodes are leaves. ROOT is the type of the tree's root node.
 */
public class TreeNodeTypeModel {
    /**
     * A single shared instance; getNodeType compares it by identity.
     */
    public static final TreeNodeTypeModel ROOT = new TreeNodeTypeModel("ROOT", null, LeafMode.NON_LEAF);

    private final String name;
    private final TreeNodeTypeModel parent;
    private final LeafMode leafMode;

    public TreeNodeTypeModel(String name, TreeNodeTypeModel parent, LeafMode leafMode) {
        // Matched by equals when ids are parsed, so names must be unique in one tree and free of
        // "#" and "/".
        this.name = name;
        this.parent = parent;
        this.leafMode = leafMode;
    }

    public String getName() {
        return name;
    }

    public TreeNodeTypeModel getParent() {
        return parent;
    }

    public LeafMode getLeafMode() {
        return leafMode;
    }

    /** LEAF: never has children; NON_LEAF: may have children; REQUEST: asked per node (getNodeIsLeaf). */
    public enum LeafMode {
        LEAF, NON_LEAF, REQUEST
    }
}
