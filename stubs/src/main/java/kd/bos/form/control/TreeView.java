// Stand-in for the host's TreeView: a tree control. It keeps the nodes it was given and the state the user set
// (checked nodes, which are the selected ones, and the focused node); node changes go to the log.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final TreeState state = new TreeState(nodes);

    public void addTreeNodeQueryListener(TreeNodeQueryListener l) { listen(TreeNodeQueryListener.class, l); }

    public void addTreeNodeCheckListener(TreeNodeCheckListener l) { listen(TreeNodeCheckListener.class, l); }

    /**
     * Empty in this stub, so any number of nodes can be checked whatever is passed; the host's
     * tree switches between single and multiple selection.
     */
    public void setMulti(boolean multi) {
    }

    /** The nodes this tree shows, by id. */
    public Map<String, TreeNode> nodes() { return nodes; }

    private void put(TreeNode n) {
        nodes.put(n.getId(), n);
        if (n.getChildren() != null) {
            n.getChildren().forEach(this::put);
        }
    }

    /** The top nodes the tree shows (those whose parent it does not hold). */
    public List<TreeNode> roots() {
        List<TreeNode> list = new ArrayList<>();
        nodes.values().stream().filter(n -> n.getParentid() == null || !nodes.containsKey(n.getParentid())).forEach(list::add);
        return list;
    }

    public void addNode(TreeNode node) {
        put(node);
        log("tree " + key + " add: " + text(node));
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::put);
        log("tree " + key + " add: " + String.join(", ", list.stream().map(TreeView::text).toArray(String[]::new)));
    }

    private static String text(TreeNode n) { return n.getId() + " " + n.getText(); }

    public void updateNode(TreeNode node) {
        put(node);
        log("tree " + key + " update: " + text(node));
    }

    public void updateNodes(List<TreeNode> list) { list.forEach(this::updateNode); }

    public void deleteAllNodes() {
        nodes.keySet().forEach(id -> state.check(new TreeNode(null, id, null), false));
        nodes.clear();
        log("tree " + key + " cleared");
    }

    public void deleteNode(String nodeId) {
        nodes.remove(nodeId);
        state.check(new TreeNode(null, nodeId, null), false);
        log("tree " + key + " delete: " + nodeId);
    }

    public void deleteNodes(List<String> ids) { ids.forEach(this::deleteNode); }

    public void checkNode(TreeNode node) { checkNodes(List.of(node)); }

    public void checkNodes(List<TreeNode> list) {
        list.forEach(n -> state.check(n, true));
        log("tree " + key + " check: " + String.join(",", list.stream().map(TreeNode::getId).toArray(String[]::new)));
    }

    public void checkNodesWithoutChild(List<TreeNode> list) { checkNodes(list); }

    public void uncheckNodes(List<String> ids) {
        ids.forEach(id -> state.check(new TreeNode(null, id, null), false));
        log("tree " + key + " uncheck: " + String.join(",", ids));
    }

    public void focusNode(TreeNode node) {
        state.focusNodeId = node == null ? null : node.getId();
        log("tree " + key + " focus: " + (node == null ? null : node.getId()));
    }

    public void expand(String nodeId) { log("tree " + key + " expand: " + nodeId); }

    /** Loads a node's children: a tree list's own tree reloads the node, other trees ask their query listeners. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        if (view instanceof kd.bos.mvc.list.ListView && ((kd.bos.mvc.list.ListView) view).isTree()) {
            ((kd.bos.mvc.list.ListView) view).refreshNode(nodeId);
        } else {
            listenersOf(TreeNodeQueryListener.class).forEach(l -> l.queryTreeNodeChildren(
                    new kd.bos.form.control.events.TreeNodeEvent(this, parentId, nodeId)));
        }
    }

    public void treeNodeClick(String parentId, String nodeId) {
        state.focusNodeId = nodeId;
    }

    public TreeState getTreeState() { return state; }

    /** What the user has selected, checked and focused in the tree. */
    public static class TreeState {
        private final Map<String, TreeNode> selected = new LinkedHashMap<>();
        private final Map<String, TreeNode> nodes;
        private String focusNodeId;

        TreeState(Map<String, TreeNode> nodes) {
            this.nodes = nodes;
        }

        /** A node is checked (it joins the selection) or unchecked. */
        public void check(TreeNode node, boolean on) {
            if (on) {
                selected.put(node.getId(), node);
            } else {
                selected.remove(node.getId());
            }
        }

        public List<String> getSelectedNodeId() { return new ArrayList<>(selected.keySet()); }

        /** The checked nodes as the tree shows them: id, parentid, text, isParent (it has or may load children). */
        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (TreeNode checked : selected.values()) {
                TreeNode n = nodes.getOrDefault(checked.getId(), checked);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", n.getId());
                m.put("parentid", n.getParentid() == null ? "" : n.getParentid()); // the client sends text: a root's reads ""
                m.put("text", n.getText());
                m.put("isParent", n.getChildren() != null || nodes.values().stream().anyMatch(c -> n.getId().equals(c.getParentid())));
                list.add(m);
            }
            return list;
        }

        public String getFocusNodeId() { return focusNodeId; }

        public Map<String, Object> getFocusNode() {
            Map<String, Object> m = new LinkedHashMap<>();
            if (focusNodeId != null) {
                m.put("id", focusNodeId);
            }
            return m;
        }

    }
}
