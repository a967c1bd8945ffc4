// Stand-in for the fiber library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.fibers;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fiber backed by a daemon thread of its own.
 *
 * @param <V> the result of the body
 */
public class Fiber<V> {
    private static final ThreadLocal<Fiber<?>> CURRENT = new ThreadLocal<>();
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private final FutureTask<V> task;
    private final Thread thread;

    public Fiber(Callable<V> body) {
        this.task = new FutureTask<>(() -> {
            CURRENT.set(this);
            try {
                return body.call();
            } finally {
                // a callback thread still held for this fiber is let go when the fiber ends
                FiberAsync.endOfStrand();
            }
        });
        this.thread = new Thread(task, "fiber-" + COUNTER.incrementAndGet());
        thread.setDaemon(true);
    }

    public Fiber<V> start() {
        thread.start();
        return this;
    }

    /**
     * Waits for the body and returns its result; a failure of the body comes wrapped in
     * ExecutionException.
     */
    public V get() throws ExecutionException, InterruptedException {
        return task.get();
    }

    public void join() throws ExecutionException, InterruptedException {
        task.get();
    }

    /**
     * Returns the fiber running the calling code, or null on a plain thread.
     */
    public static Fiber currentFiber() {
        return CURRENT.get();
    }

    /**
     * Gives up the processor. A fiber that a FiberAsync resumed in immediate mode first passes that
     * op's prepark() and then lets the callback's thread go; if prepark() throws, nothing is
     * yielded.
     */
    public static void yield() throws SuspendExecution {
        FiberAsync.leaveCallback();
        Thread.yield();
    }
}
