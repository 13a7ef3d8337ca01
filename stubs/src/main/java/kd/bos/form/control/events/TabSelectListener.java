// Stand-in for the host's TabSelectListener.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
