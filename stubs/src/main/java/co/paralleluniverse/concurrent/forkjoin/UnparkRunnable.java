// Stand-in for the fork-join task library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.concurrent.forkjoin;

import java.util.concurrent.Future;

/**
 * A listener for a future: when run, it unparks the task waiting for that future. The waiting
 * task re-checks the future itself, so the future and the blocker are not needed here.
 */
public class UnparkRunnable implements Runnable {
    private final BlockableForkJoinTask<?> waiter;

    public UnparkRunnable(Future<?> future, BlockableForkJoinTask<?> task, Object blocker) {
        this.waiter = task;
    }

    @Override
    public void run() {
        waiter.unpark();
    }
}
