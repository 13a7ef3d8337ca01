// Stand-in for the host's OrgTreeUtils: finds a node in an org tree.
package kd.bos.org.utils;

import kd.bos.entity.tree.TreeNode;

public class OrgTreeUtils {
    /** The node with that id in the tree under root (root itself included), or null. */
    public static TreeNode getNode(TreeNode root, String id) { return root == null ? null : root.getTreeNode(id); }
}
