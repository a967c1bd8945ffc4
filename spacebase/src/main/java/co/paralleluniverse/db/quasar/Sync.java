package co.paralleluniverse.db.quasar;

import co.paralleluniverse.fibers.SuspendExecution;

import java.util.concurrent.TimeUnit;

/**
 * Handle of an operation of the fiber API.
 */
public interface Sync {
    void join() throws InterruptedException, SuspendExecution;

    boolean join(long timeout, TimeUnit unit) throws InterruptedException, SuspendExecution;

    boolean isDone();
}
