// Stand-in for the fork-join task library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.concurrent.forkjoin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A counted completer on a blockable task. exec runs compute, which does not complete the task:
 * completion comes from tryComplete, as in java.util.concurrent.CountedCompleter (whose exec is
 * final, hence this re-implementation).
 */
public abstract class BlockableCountedCompleter<V> extends BlockableForkJoinTask<V> {
    private final BlockableCountedCompleter<?> completer;
    private final AtomicInteger pendingCount = new AtomicInteger();

    protected BlockableCountedCompleter() {
        this(null);
    }

    protected BlockableCountedCompleter(BlockableCountedCompleter<?> completer) {
        this.completer = completer;
    }

    protected abstract void compute();

    /**
     * If compute throws, the exception goes up the completer chain: each completer reached is
     * completed exceptionally, for as long as onExceptionalCompletion returns true.
     */
    @Override
    final boolean execTask() {
        try {
            compute();
        } catch (Throwable t) {
            BlockableCountedCompleter<?> a = this, s = this;
            while (a.onExceptionalCompletion(t, s) && (a = (s = a).completer) != null && !a.isDone())
                a.completeExceptionally(t);
            throw t;
        }
        return false;
    }

    public void setPendingCount(int count) {
        pendingCount.set(count);
    }

    public int getPendingCount() {
        return pendingCount.get();
    }

    /**
     * If the pending count is positive, decrements it. Otherwise calls onCompletion, completes
     * this task and does the same on its completer; completing the root releases get().
     */
    public void tryComplete() {
        BlockableCountedCompleter<?> a = this, s = this;
        for (;;) {
            final int c = a.pendingCount.get();
            if (c == 0) {
                a.onCompletion(s);
                a.quietlyComplete();
                if ((a = (s = a).completer) == null)
                    return;
            } else if (a.pendingCount.compareAndSet(c, c - 1))
                return;
        }
    }

    /**
     * Called when the pending count of this task is zero at tryComplete; caller is the task whose
     * completion triggered it (this task itself when it completes directly).
     */
    public void onCompletion(BlockableCountedCompleter<?> caller) {
    }

    /**
     * Called when compute of caller throws (caller may be this task). Returning false stops the
     * exception from going further up the completer chain.
     */
    public boolean onExceptionalCompletion(Throwable t, BlockableCountedCompleter<?> caller) {
        return true;
    }
}
