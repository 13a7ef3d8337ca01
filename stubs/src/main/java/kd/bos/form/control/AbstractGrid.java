// Stand-in for the host's AbstractGrid: a grid over an entry, with its selected rows.
package kd.bos.form.control;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    private int[] selectRows = new int[0];

    public String getEntryKey() { return key; }

    public void addRowClickListener(RowClickEventListener listener) { listen(RowClickEventListener.class, listener); }

    public void addCellClickListener(CellClickListener listener) { listen(CellClickListener.class, listener); }

    public void addHyperClickListener(HyperLinkClickListener listener) { listen(HyperLinkClickListener.class, listener); }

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
