/*
 * Identifies a transaction by the job it belongs to. GlxRef compares transactions by identity when
 * tracking its writer, and the lock-tracking hooks here have empty bodies.
 */
package co.paralleluniverse.db.store.galaxy;

import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.db.tree.LockMode;

public class GlxTxn {
    final Object job;

    public GlxTxn(Object job) {
        this.job = job;
    }

    @Override
    public String toString() {
        return "GlxTxn" + '@' + Integer.toHexString(System.identityHashCode(this))
                + "{"
                + "job:" + Objects.systemToString(job)
                + '}';
    }

    void close() {
    }

    void attemptLock(GlxRef ref, LockMode lockMode) {
    }

    void addLock(GlxRef ref, LockMode lockMode) {
    }

    void removeLock(GlxRef ref, LockMode lockMode) {
    }
}
