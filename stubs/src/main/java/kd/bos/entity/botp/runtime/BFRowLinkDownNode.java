// Stand-in for the host's BFRowLinkDownNode: a row of a downstream link tree with the rows it links down to.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.Map;

public class BFRowLinkDownNode implements Serializable {
    private BFRowId rowId;
    private Map<BFRowId, BFRowLinkDownNode> tNodes;

    public void setRowId(BFRowId rowId) { this.rowId = rowId; }

    public void setTNodes(Map<BFRowId, BFRowLinkDownNode> tNodes) { this.tNodes = tNodes; }

    @Override
    public String toString() { return rowId + (tNodes == null || tNodes.isEmpty() ? "" : " -> " + tNodes.values()); }
}
