// Stand-in for the host's TreeView: a tree control. It keeps the nodes it was given and the state the user set
// (selected, checked and focused nodes); node changes go to the log.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final TreeState state = new TreeState();

    public void addTreeNodeQueryListener(TreeNodeQueryListener l) { listen(TreeNodeQueryListener.class, l); }

    public void addTreeNodeCheckListener(TreeNodeCheckListener l) { listen(TreeNodeCheckListener.class, l); }

    public void addTreeNodeClickListener(TreeNodeClickListener l) { listen(TreeNodeClickListener.class, l); }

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
        nodes.clear();
        log("tree " + key + " cleared");
    }

    public void deleteNode(String nodeId) {
        nodes.remove(nodeId);
        log("tree " + key + " delete: " + nodeId);
    }

    public void deleteNodes(List<String> ids) { ids.forEach(this::deleteNode); }

    public void checkNode(TreeNode node) { checkNodes(List.of(node)); }

    public void checkNodes(List<TreeNode> list) {
        list.forEach(n -> state.checked.add(n.getId()));
        log("tree " + key + " check: " + String.join(",", list.stream().map(TreeNode::getId).toArray(String[]::new)));
    }

    public void checkNodesWithoutChild(List<TreeNode> list) { checkNodes(list); }

    public void uncheckNodes(List<String> ids) {
        state.checked.removeAll(ids);
        log("tree " + key + " uncheck: " + String.join(",", ids));
    }

    public void focusNode(TreeNode node) {
        state.focusNodeId = node == null ? null : node.getId();
        log("tree " + key + " focus: " + (node == null ? null : node.getId()));
    }

    public void expand(String nodeId) { log("tree " + key + " expand: " + nodeId); }

    public void showNode(String nodeId) {
    }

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
        private final Set<String> selected = new LinkedHashSet<>();
        private final Set<String> checked = new LinkedHashSet<>();
        private String focusNodeId;

        public List<String> getSelectedNodeId() { return new ArrayList<>(selected); }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : selected) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", id);
                list.add(m);
            }
            return list;
        }

        public List<String> getCheckedNodeIds() { return new ArrayList<>(checked); }

        public String getFocusNodeId() { return focusNodeId; }

        public Map<String, Object> getFocusNode() {
            Map<String, Object> m = new LinkedHashMap<>();
            if (focusNodeId != null) {
                m.put("id", focusNodeId);
            }
            return m;
        }

        /** The runner sets what the user selected. */
        public void select(List<String> ids) {
            selected.clear();
            selected.addAll(ids);
        }
    }
}
