// Stand-in for the host's BFRowId: one row of a bill (table, bill id, entry table, entry id) in a link tree.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.Arrays;

public class BFRowId implements Serializable {
    private Long mainTableId;
    private Long billId;
    private Long tableId;
    private Long entryId;

    public BFRowId() {
    }

    public BFRowId(Long mainTableId, Long billId, Long tableId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.tableId = tableId;
        this.entryId = entryId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BFRowId && Arrays.equals(values(), ((BFRowId) o).values());
    }

    @Override
    public int hashCode() { return Arrays.hashCode(values()); }

    private Object[] values() { return new Object[] {mainTableId, billId, tableId, entryId}; }

    @Override
    public String toString() { return Arrays.toString(values()); }
}
