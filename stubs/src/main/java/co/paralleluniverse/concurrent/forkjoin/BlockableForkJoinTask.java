// Stand-in for the fork-join task library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.concurrent.forkjoin;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.LockSupport;

import jsr166e.ForkJoinTask;

/**
 * A fork-join task that can park. Parking blocks the worker thread through
 * {@link ForkJoinPool#managedBlock}, so the pool keeps its parallelism meanwhile.
 */
public abstract class BlockableForkJoinTask<V> extends ForkJoinTask<V> {
    // The task running on each thread; outside any task, a stand-in task for the thread itself.
    private static final ThreadLocal<BlockableForkJoinTask<?>> CURRENT = new ThreadLocal<>();

    private volatile boolean permit;
    private volatile Thread parker;
    private int parkCount;
    private long parkTimestamp;
    private Object parkReason;
    private int executionPoint;
    private int runs;
    private Object enqueuedOn;
    private byte lockMode;

    /**
     * The task this thread is running. On a thread that runs no task (a plain thread), a task
     * standing for the thread, so that such code can park and take locks too. Never null.
     */
    public static BlockableForkJoinTask<?> getCurrent() {
        BlockableForkJoinTask<?> current = CURRENT.get();
        if (current == null) {
            current = new ThreadTask();
            CURRENT.set(current);
        }
        return current;
    }

    /**
     * Runs the task body; returns true if the task is complete when it returns.
     */
    abstract boolean execTask();

    @Override
    protected boolean exec() {
        final BlockableForkJoinTask<?> outer = CURRENT.get();
        CURRENT.set(this);
        runs++;
        try {
            final boolean res;
            try {
                res = execTask();
            } catch (Throwable t) {
                onException(t);
                throw t;
            }
            onCompletion(res);
            return res;
        } finally {
            CURRENT.set(outer);
        }
    }

    @Override
    public V getRawResult() {
        return null;
    }

    @Override
    protected void setRawResult(V value) {
    }

    /**
     * Blocks until {@link #unpark()} is called, or returns at once if it already was since the
     * last park. It may also return early, so callers re-check their condition in a loop.
     */
    public void park(Object blocker) {
        parkCount++;
        parkTimestamp = System.nanoTime();
        onParked(false);
        parker = Thread.currentThread();
        if (!permit) {
            try {
                ForkJoinPool.managedBlock(new ForkJoinPool.ManagedBlocker() {
                    @Override
                    public boolean block() {
                        if (!permit)
                            LockSupport.park(blocker);
                        return true;
                    }

                    @Override
                    public boolean isReleasable() {
                        return permit;
                    }
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        permit = false;
    }

    void unpark() {
        permit = true;
        final Thread t = parker;
        if (t != null)
            LockSupport.unpark(t);
    }

    /**
     * Lets other threads run, then continues. Counts as a park.
     */
    public void yield1() {
        parkCount++;
        parkTimestamp = System.nanoTime();
        onParked(true);
        Thread.yield();
    }

    public int getParkCount() {
        return parkCount;
    }

    /**
     * System.nanoTime() when the task last parked, or 0 if it never parked.
     */
    public long getParkTimestamp() {
        return parkTimestamp;
    }

    public void setParkReason(Object reason) {
        this.parkReason = reason;
    }

    /**
     * Whether the task already passed the point {@code label}; if not, it is marked as passed now.
     */
    public boolean reachedExecutionPoint(int label) {
        if (executionPoint >= label)
            return true;
        executionPoint = label;
        return false;
    }

    public void resetExecutionPoint(int label) {
        executionPoint = label;
    }

    public int getExecutionPoint() {
        return executionPoint;
    }

    public Object getEnqueuedOn() {
        return enqueuedOn;
    }

    /**
     * Marks the task as waiting on {@code on}; lockMode is 1 for write, 2 for read.
     */
    public void setEnqueuedOn(Object on, byte lockMode) {
        this.enqueuedOn = on;
        this.lockMode = lockMode;
    }

    public void clearEnqueued() {
        enqueuedOn = null;
        lockMode = 0;
    }

    /**
     * Drops a leftover enqueued mark. A task waiting on a lock here is blocked in it, so there is
     * no lock entry to release; subclasses handle other kinds of entry.
     */
    public void wakeIfEnqueued() {
        if (enqueuedOn != null)
            clearEnqueued();
    }

    /**
     * The mode of the current enqueued mark: 1 = write, 2 = read, 0 = none.
     */
    public int getLockMode() {
        return lockMode;
    }

    /**
     * The lock this task is waiting on, or null.
     */
    public ForkJoinReadWriteLock getLock() {
        return enqueuedOn instanceof ForkJoinReadWriteLock ? (ForkJoinReadWriteLock) enqueuedOn : null;
    }

    /**
     * Called each time the task parks, before it blocks; yield is true for yield1.
     */
    protected void onParked(boolean yield) {
    }

    /**
     * Called when a run of exec ends normally.
     */
    protected void onCompletion(boolean res) {
    }

    /**
     * Called when a run of exec throws.
     */
    protected void onException(Throwable t) {
    }

    /**
     * How many times exec has run.
     */
    protected int getRun() {
        return runs;
    }

    private static final class ThreadTask extends BlockableForkJoinTask<Void> {
        @Override
        boolean execTask() {
            throw new UnsupportedOperationException("A plain thread's task is not run");
        }
    }
}
