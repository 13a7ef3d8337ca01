// Stand-in for the host's EntryGrid.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
