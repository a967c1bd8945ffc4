// Stand-in for the fork-join task library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.concurrent.forkjoin;

import co.paralleluniverse.concurrent.locks.RWLock;

import java.util.ArrayDeque;

/**
 * A fair read-write lock whose waiters are parked tasks. Waiters are served in arrival order: a
 * writer alone, or the readers at the head of the queue together. A task holding the write lock
 * may take it again (each hold needs its own unlock). Holds are not tied to a task, so any task
 * may unlock.
 */
public class ForkJoinReadWriteLock implements RWLock {
    private final ArrayDeque<Waiter> waiters = new ArrayDeque<>();
    private int readers;
    private int writeHolds;
    private volatile BlockableForkJoinTask<?> writer;

    public static RWLock createNewWide() {
        return new WideForkJoinReadWriteLock();
    }

    public static RWLock createNewNarrow() {
        return new ForkJoinReadWriteLock();
    }

    /**
     * Parks the current task until the lock is held. While waiting, the task is enqueued on this
     * lock with mode 1 (write) or 2 (read); the mark is cleared before returning.
     */
    @Override
    public void lock(boolean exclusive, Object owner) {
        final BlockableForkJoinTask<?> current = BlockableForkJoinTask.getCurrent();
        final Waiter w;
        synchronized (this) {
            if (acquire(exclusive, current))
                return;
            w = new Waiter(current, exclusive);
            waiters.add(w);
        }
        current.setEnqueuedOn(this, exclusive ? (byte) 1 : (byte) 2);
        while (!w.granted)
            current.park(this);
        current.clearEnqueued();
    }

    @Override
    public synchronized boolean tryLock(boolean exclusive, Object owner) {
        return acquire(exclusive, BlockableForkJoinTask.getCurrent());
    }

    @Override
    public synchronized void unlock(boolean exclusive) {
        if (exclusive) {
            assert writeHolds > 0 : "not write-locked";
            if (--writeHolds == 0)
                writer = null;
        } else {
            assert readers > 0 : "not read-locked";
            readers--;
        }
        Waiter w;
        while ((w = waiters.peek()) != null && writeHolds == 0 && (!w.exclusive || readers == 0)) {
            waiters.poll();
            grant(w.exclusive, w.task);
            w.granted = true;
            w.task.unpark();
        }
    }

    /**
     * The number of tasks waiting for the lock.
     */
    public synchronized int queueLength() {
        return waiters.size();
    }

    public boolean isCurrentTaskWriter() {
        return isCurrentTaskWriter(BlockableForkJoinTask.getCurrent());
    }

    /**
     * Whether task holds the write lock (it took the current write hold).
     */
    public boolean isCurrentTaskWriter(BlockableForkJoinTask<?> task) {
        return task != null && writer == task;
    }

    private boolean acquire(boolean exclusive, BlockableForkJoinTask<?> task) {
        if (exclusive && writeHolds > 0 && writer == task) {
            writeHolds++;
            return true;
        }
        if (!waiters.isEmpty() || writeHolds > 0 || (exclusive && readers > 0))
            return false;
        grant(exclusive, task);
        return true;
    }

    private void grant(boolean exclusive, BlockableForkJoinTask<?> task) {
        if (exclusive) {
            writeHolds = 1;
            writer = task;
        } else
            readers++;
    }

    private static final class Waiter {
        final BlockableForkJoinTask<?> task;
        final boolean exclusive;
        volatile boolean granted;

        Waiter(BlockableForkJoinTask<?> task, boolean exclusive) {
            this.task = task;
            this.exclusive = exclusive;
        }
    }
}
