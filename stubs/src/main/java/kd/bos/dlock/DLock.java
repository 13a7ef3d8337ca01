// Stand-in for the host's DLock: a lock by key shared by the servers of a cluster. Keys the world's "locks" section
// lists under "dlock" are held by another server (standin.Facts); the others are taken by tryLock, given back by close.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

import standin.Facts;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = new HashSet<>();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) { return new DLock(key); }

    public boolean tryLock() {
        synchronized (HELD) {
            locked = !Facts.locked("dlock", key) && HELD.add(key);
            return locked;
        }
    }

    @Override
    public void close() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
            }
        }
    }
}
