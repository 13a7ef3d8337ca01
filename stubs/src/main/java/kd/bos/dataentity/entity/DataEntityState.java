// Stand-in for the host's DataEntityState: whether an object came from the database, and its change marks.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private boolean fromDatabase;
    private final Set<Integer> bizChanged = new HashSet<>();

    public boolean getFromDatabase() { return fromDatabase; }

    public void setFromDatabase(boolean fromDatabase) { this.fromDatabase = fromDatabase; }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) { return bizChanged.contains(ordinal); }
}
