// Stand-in for the host's TableDefine: the id the platform registers for an entity's table.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final Long tableId;

    public TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public Long getTableId() { return tableId; }
}
