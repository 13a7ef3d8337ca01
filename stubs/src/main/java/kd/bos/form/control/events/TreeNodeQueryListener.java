// Stand-in for the host's TreeNodeQueryListener.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
