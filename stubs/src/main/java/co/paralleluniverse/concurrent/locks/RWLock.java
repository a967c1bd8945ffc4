// Stand-in for the concurrency library's lock interface: a small working replacement written from its callers in this repository.
package co.paralleluniverse.concurrent.locks;

/**
 * A read-write lock. Unlocking is not tied to the locker: any task may release a hold.
 */
public interface RWLock {
    /**
     * Blocks, by parking the current task, until the lock is held in the given mode.
     */
    void lock(boolean exclusive, Object owner);

    boolean tryLock(boolean exclusive, Object owner);

    void unlock(boolean exclusive);
}
