// Stand-in for the host's AbstractGrid: a grid over an entry, with its selected rows.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    private int[] selectRows = new int[0];

    public String getEntryKey() { return key; }

    public int[] getSelectRows() { return selectRows.clone(); }

    public void selectRows(int row) { selectRows(new int[] {row}, row); }

    public void selectRows(int[] rows) { selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]); }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        if (focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }
}
