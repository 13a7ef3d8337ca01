// Stand-in for the host's TXHandle: a transaction scope (the stand-in records nothing and rolls nothing back).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() { rollback = true; }

    @Override
    public void close() {
    }
}
