// Stand-in for the host's TreeEntryGrid: an entry grid shown as a tree (rows with a parent row id).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) { log("collapse " + collapse + ": " + key); }
}
