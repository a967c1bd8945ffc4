package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.LockMode;

/**
 * The in-memory store of a parallel builder, whose jobs run as fork-join tasks. Tasks that must
 * wait for a ref's lock line up, parked, on a ForkJoinReadWriteLock kept with the ref, so that the
 * fork-join scheduler sees how contended each lock is.
 */
public abstract class FJLockerStore extends LockerStore {
    public FJLockerStore(DbBuilder builder) {
        super(builder);
    }

    @Override
    protected Locker<AbstractReferencedObject> allocateReference(boolean data) {
        return new Locker<AbstractReferencedObject>(data) {
            private final ForkJoinReadWriteLock waiters = new ForkJoinReadWriteLock();

            @Override
            void lock(LockMode mode, Object txn) {
                if (tryLock(mode, txn))
                    return;
                // the holder of P waits for X ahead of the line, which may wait for its P
                if (isHeldP(txn)) {
                    super.lock(mode, txn);
                    return;
                }
                // the first in line waits for the lock itself
                waiters.lock(true, txn);
                try {
                    super.lock(mode, txn);
                } finally {
                    waiters.unlock(true);
                }
            }
        };
    }
}
