/*
 * Tracks one scheduled job plus any child syncs: done() opens the latch, join waits on it,
 * rethrows the job's stored exception, then joins each child in turn. The timed join spreads a
 * single deadline across this sync and all children, and isDone reports true only when the latch
 * and every child are finished. setJob must have run before done() lets a join return, since
 * checkFailed reads the job. Children sit in a copy-on-write list so addChild may run while
 * another thread iterates it in join or isDone.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.util.Exceptions;
import co.paralleluniverse.db.tree.ConcurrentScheduler;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Syncer;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The sync of the thread API: joining blocks the thread, and a failure of the job is thrown
 * there. It is also a fiber-API Sync, the type the RTree hands out.
 */
class SpaceBaseSync implements co.paralleluniverse.db.api.Sync, co.paralleluniverse.db.quasar.Sync, Syncer {
    private final CountDownLatch done = new CountDownLatch(1);
    private final Collection<SpaceBaseSync> children = new CopyOnWriteArrayList<SpaceBaseSync>();
    private volatile Scheduler.Job<?> job;

    @Override
    public void setJob(Scheduler.Job<?> job) {
        this.job = job;
    }

    @Override
    public void done() {
        done.countDown();
    }

    @Override
    public void addChild(Syncer sync) {
        children.add((SpaceBaseSync) sync);
    }

    @Override
    public void join() throws InterruptedException {
        done.await();
        checkFailed();
        for (SpaceBaseSync child : children)
            child.join();
    }

    @Override
    public boolean join(long timeout, TimeUnit unit) throws InterruptedException {
        // The deadline is fixed before waiting so children get only what is left, e.g. a 100 ms
        // timeout with 30 ms spent here leaves children about 70 ms between them.
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        if (!done.await(timeout, unit))
            return false;
        checkFailed();
        for (SpaceBaseSync child : children) {
            // A zero or negative remainder still returns true for a child already done, since
            // await on a zero latch succeeds at once.
            if (!child.join(deadline - System.nanoTime(), TimeUnit.NANOSECONDS))
                return false;
        }
        return true;
    }

    private void checkFailed() {
        final Throwable t = ((ConcurrentScheduler.Job<?, ?>) job).getException();
        if (t != null)
            throw Exceptions.rethrow(t);
    }

    @Override
    public boolean isDone() {
        // Reports completion only; a failed job still counts as done here.
        if (done.getCount() > 0)
            return false;
        for (SpaceBaseSync child : children) {
            if (!child.isDone())
                return false;
        }
        return true;
    }
}
