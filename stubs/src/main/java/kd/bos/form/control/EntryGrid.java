// Stand-in for the host's EntryGrid.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    public void setPageIndex(int pageIndex) { log("pageIndex " + key + " = " + pageIndex); }

    public void clearEntryState() { selectRows(new int[0]); }

    /** The grid's state: its focus row is the entry's current row (-1 when the entry has no rows). */
    public EntryState getEntryState() { return new EntryState(getModel().getEntryCurrentRowIndex(key)); }

    public static class EntryState {
        private final int focusRow;

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() { return focusRow; }
    }
}
