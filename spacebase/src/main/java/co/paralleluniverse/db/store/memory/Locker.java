/*
 * Each Locker holds one object and a lock that belongs to a transaction rather than a thread.
 * tryLock decides every grant under the Locker's monitor. lock first tries once, then waits
 * through ForkJoinPool.managedBlock, so a pool worker that blocks can be compensated by the pool.
 * unlock and downgrade change the holders and wake every waiter.
 */
package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.db.tree.LockMode;

import java.util.concurrent.ForkJoinPool;

/**
 * The in-memory ref: it holds the object and its lock. The lock is owned by transactions, not
 * threads: S is shared, P (provisional) excludes P and X but admits S, X is exclusive. The holder
 * of P upgrades to X by locking X.
 */
public class Locker<T> {
    private final boolean data;
    /**
     * obj is volatile, so get and set need no monitor; readers, writer and provisional are only
     * touched inside synchronized code.
     */
    private volatile T obj;
    /**
     * A plain count of shared holders, not per transaction: a transaction that locks S twice must
     * unlock it twice.
     */
    private int readers;
    private Object writer;
    private Object provisional;

    Locker(boolean data) {
        this.data = data;
    }

    T get() {
        return obj;
    }

    void set(T obj) {
        this.obj = obj;
    }

    boolean isData() {
        return data;
    }

    synchronized boolean isHeldX(Object txn) {
        return writer == txn;
    }

    synchronized boolean isHeldP(Object txn) {
        return provisional == txn;
    }

    synchronized boolean tryLock(LockMode mode, Object txn) {
        switch (mode) {
            case S:
                // S is refused whenever any writer holds X, even the same transaction; a held P
                // does not block S.
                if (writer != null)
                    return false;
                readers++;
                return true;
            case P:
                if (writer != null || provisional != null)
                    return false;
                provisional = txn;
                return true;
            case X:
                // Taking X clears P, so the holder of P moves to X alone. Example: A holds P and B
                // holds S (readers 1); A's X fails until B unlocks.
                if (writer != null || readers > 0 || (provisional != null && provisional != txn))
                    return false;
                provisional = null;
                writer = txn;
                return true;
            default:
                throw new IllegalArgumentException("Lock mode " + mode);
        }
    }

    void lock(final LockMode mode, final Object txn) {
        if (tryLock(mode, txn))
            return;
        try {
            // isReleasable is tried first; block runs only if that fails, and it waits on this
            // Locker's monitor until tryLock succeeds.
            ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {
                private boolean locked;

                @Override
                public boolean block() throws InterruptedException {
                    synchronized (Locker.this) {
                        // The loop retries after each wake, because another waiter may have taken
                        // the lock first.
                        while (!(locked = tryLock(mode, txn)))
                            Locker.this.wait();
                    }
                    return true;
                }

                @Override
                public boolean isReleasable() {
                    return locked || (locked = tryLock(mode, txn));
                }
            });
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the interruption is wrapped because lock
            // declares no checked exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    synchronized void unlock(LockMode mode, Object txn) {
        switch (mode) {
            case S:
                assert readers > 0;
                readers--;
                break;
            case P:
                assert provisional == txn;
                provisional = null;
                break;
            case X:
                assert writer == txn;
                writer = null;
                break;
            default:
                throw new IllegalArgumentException("Lock mode " + mode);
        }
        // notifyAll, because waiters may want different modes and any of them may now succeed.
        notifyAll();
    }

    /**
     * X turns into S within one monitor hold, so no other writer can take the lock in between.
     */
    synchronized void downgrade(Object txn) {
        assert writer == txn;
        writer = null;
        readers++;
        notifyAll();
    }

    @Override
    public String toString() {
        return "Locker@" + Integer.toHexString(System.identityHashCode(this));
    }
}
