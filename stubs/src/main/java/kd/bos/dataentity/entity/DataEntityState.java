// Stand-in for the host's DataEntityState: whether an object came from the database.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() { return fromDatabase; }

    public void setFromDatabase(boolean fromDatabase) { this.fromDatabase = fromDatabase; }

    public void setBizChanged(int ordinal, boolean changed) {
    }
}
