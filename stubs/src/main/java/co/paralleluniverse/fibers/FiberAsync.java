// Stand-in for the fiber library: a small working replacement written from its callers in this repository.
package co.paralleluniverse.fibers;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Turns a callback-based operation into a blocking call for a fiber. run() starts the operation
 * with requestAsync() and waits until completed() or failed() is called, from another thread or
 * from inside requestAsync().
 *
 * In immediate mode, completed() called from another thread does not return until the resumed
 * fiber yields, blocks or ends, so the fiber's code runs while the callback is still open. While
 * that lasts, prepark() is called before the fiber blocks or yields, and may refuse by throwing.
 *
 * @param <V> the result type
 * @param <Callback> the callback type handed to requestAsync (this object)
 * @param <A> the attachment type returned by requestAsync
 * @param <E> the exception type run() declares
 */
public abstract class FiberAsync<V, Callback, A, E extends Throwable> {
    /**
     * The op whose callback thread waits for the current fiber to yield, block or end.
     */
    private static final ThreadLocal<FiberAsync<?, ?, ?, ?>> HOLDING = new ThreadLocal<>();
    private final boolean immediateExec;
    private A attachment;
    // the fields below are guarded by this object's monitor
    private Thread runner;
    private boolean holdCallback; // immediate mode and run() called on a fiber
    private boolean done;         // completed() or failed() was called
    private boolean abandoned;    // run() gave up: timed out or interrupted
    private boolean holding;      // completed() is keeping its thread until the fiber lets it go
    private V result;
    private Throwable exception;

    protected FiberAsync(boolean immediateExec) {
        this.immediateExec = immediateExec;
    }

    /**
     * Starts the operation, which must later call completed() or failed(). Returns the attachment.
     */
    protected abstract A requestAsync(Fiber current, Callback callback);

    protected A getAttachment() {
        return attachment;
    }

    /**
     * Called before the resumed fiber blocks or yields while the callback's thread is held (immediate
     * mode). Throwing stops that block or yield.
     */
    protected void prepark() {
    }

    public V run() throws E, SuspendExecution, InterruptedException {
        try {
            return run0(false, 0);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    public V run(long timeout, TimeUnit unit) throws E, SuspendExecution, InterruptedException, TimeoutException {
        return run0(true, unit.toNanos(timeout));
    }

    @SuppressWarnings("unchecked")
    private V run0(boolean timed, long nanos) throws SuspendExecution, InterruptedException, TimeoutException {
        leaveCallback();
        final Fiber current = Fiber.currentFiber();
        synchronized (this) {
            runner = Thread.currentThread();
            holdCallback = immediateExec && current != null;
        }
        attachment = requestAsync(current, (Callback) this);

        final V value;
        final Throwable t;
        synchronized (this) {
            final long deadline = System.nanoTime() + nanos;
            try {
                while (!done) {
                    if (!timed)
                        wait();
                    else {
                        final long left = deadline - System.nanoTime();
                        if (left <= 0)
                            throw new TimeoutException();
                        TimeUnit.NANOSECONDS.timedWait(this, left);
                    }
                }
            } catch (InterruptedException | TimeoutException e) {
                abandoned = true;
                throw e;
            }
            value = result;
            t = exception;
            if (holding)
                HOLDING.set(this);
        }
        if (t != null) {
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new RuntimeException(t);
        }
        return value;
    }

    /**
     * Delivers the result. In immediate mode, called from a thread other than the fiber's, it
     * returns only when the fiber yields, blocks or ends. A call after run() gave up, or after an
     * earlier completed() or failed(), is ignored.
     */
    protected void completed(V value, Fiber fiber) {
        synchronized (this) {
            if (done || abandoned)
                return;
            result = value;
            done = true;
            holding = holdCallback && Thread.currentThread() != runner;
            notifyAll();
            // Waits as a managed blocker, so that a fork-join pool makes up for the held worker.
            final ForkJoinPool.ManagedBlocker blocker = new ForkJoinPool.ManagedBlocker() {
                @Override
                public boolean block() throws InterruptedException {
                    while (holding)
                        FiberAsync.this.wait();
                    return true;
                }

                @Override
                public boolean isReleasable() {
                    return !holding;
                }
            };
            boolean interrupted = false;
            while (holding) {
                try {
                    ForkJoinPool.managedBlock(blocker);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    /**
     * Makes run() throw t: as is when unchecked, otherwise wrapped in a RuntimeException.
     */
    protected void failed(Throwable t, Fiber fiber) {
        synchronized (this) {
            if (done || abandoned)
                return;
            exception = t;
            done = true;
            notifyAll();
        }
    }

    private synchronized void release() {
        holding = false;
        notifyAll();
    }

    /**
     * Called before the current strand blocks or yields: passes prepark() of the op holding a
     * callback thread for it, then lets that thread go.
     */
    static void leaveCallback() {
        final FiberAsync<?, ?, ?, ?> op = HOLDING.get();
        if (op != null) {
            op.prepark();
            HOLDING.remove();
            op.release();
        }
    }

    /**
     * Called when a fiber ends; no prepark() then.
     */
    static void endOfStrand() {
        final FiberAsync<?, ?, ?, ?> op = HOLDING.get();
        if (op != null) {
            HOLDING.remove();
            op.release();
        }
    }
}
