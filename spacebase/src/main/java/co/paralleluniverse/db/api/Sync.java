package co.paralleluniverse.db.api;

import java.util.concurrent.TimeUnit;

/**
 * Handle of an operation of the thread API.
 */
public interface Sync {
    void join() throws InterruptedException;

    boolean join(long timeout, TimeUnit unit) throws InterruptedException;

    boolean isDone();
}
