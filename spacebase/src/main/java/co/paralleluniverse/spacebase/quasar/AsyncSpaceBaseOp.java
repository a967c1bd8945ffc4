/*
 * Turns a callback-based SpaceBase operation into a call that suspends the creating fiber. run()
 * applies backpressure and parks through FiberAsync until a subclass callback calls completed().
 * It then records the job attachment as the current block and returns the non-null result. close()
 * must follow: it clears the block and marks the operation closed before yielding, so the yield
 * gets past prepark(), and then joins the job.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.FiberAsync;
import co.paralleluniverse.fibers.SuspendExecution;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base for SpaceBase operations that suspend the calling fiber until the result is delivered.
 *
 * @param <T> the element type
 * @param <V> the result type
 * @param <Callback> the callback type
 */
/*package*/ abstract class AsyncSpaceBaseOp<T, V, Callback> extends FiberAsync<V, Callback, Scheduler.Job<?>, RuntimeException> implements FailureListener {
    final Fiber<?> fiber;
    final SpaceBaseImpl base;
    private boolean closed;

    AsyncSpaceBaseOp(SpaceBaseImpl<?, T> base) {
        super(true);
        // The fiber is captured here, so the operation must be constructed on the fiber that will
        // later call run().
        this.fiber = Fiber.currentFiber();
        assert fiber != null;
        this.base = base;
    }

    @Override
    public void failed(Throwable e) {
        failed(e, fiber);
    }

    @Override
    protected void prepark() {
        if (!closed)
            throw new IllegalStateException("Cannot block or yield inside a SpaceBase transaction");
    }

    @Override
    public V run() throws RuntimeException, SuspendExecution, InterruptedException {
        base.applyBackpressure();

        final V v = super.run();
        base.setCurrentBlock(getAttachment());
        assert v != null;
        return v;
    }

    @Override
    public V run(long timeout, TimeUnit unit) throws RuntimeException, SuspendExecution, InterruptedException, TimeoutException {
        base.applyBackpressure();

        final V v = super.run(timeout, unit);
        base.setCurrentBlock(getAttachment());
        assert v != null;
        return v;
    }

    void close() throws SuspendExecution {
        base.setCurrentBlock(null);
        closed = true;
        Fiber.yield();
        base.joinSync(getAttachment());
    }
}
