// Stand-in for the host's AbstractGrid: a grid over an entry, with its selected rows (those that still exist).
package kd.bos.form.control;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    private List<DynamicObject> selectRows = List.of();

    public String getEntryKey() { return key; }

    public void addRowClickListener(RowClickEventListener listener) { listen(RowClickEventListener.class, listener); }

    public void addCellClickListener(CellClickListener listener) { listen(CellClickListener.class, listener); }

    public void addHyperClickListener(HyperLinkClickListener listener) { listen(HyperLinkClickListener.class, listener); }

    public int[] getSelectRows() {
        DynamicObjectCollection rows = getModel().getEntryEntity(key);
        return selectRows.stream().mapToInt(rows::indexOf).filter(i -> i >= 0).toArray();
    }

    public void selectRows(int row) { selectRows(new int[] {row}, row); }

    public void selectRows(int[] rows) { selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]); }

    public void selectRows(int[] rows, int focusRow) {
        DynamicObjectCollection entry = getModel().getEntryEntity(key);
        selectRows = Arrays.stream(rows).filter(r -> r >= 0 && r < entry.size()).mapToObj(entry::get).collect(Collectors.toList());
        if (focusRow >= 0) {
            getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }
}
