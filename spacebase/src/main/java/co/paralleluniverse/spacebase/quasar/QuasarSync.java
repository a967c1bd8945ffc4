/*
 * Completion handle for a job plus any child handles. done() sets a volatile flag and wakes
 * waiters on a condition synchronizer. The join methods call the job's preJoin, wait on that flag
 * and call postJoin once it is set, then join each child in turn. Timed joins share one nanosecond
 * budget, with each wait getting only what the earlier ones left. isDone() is true only when this
 * handle and every child report done.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Syncer;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.strands.SimpleConditionSynchronizer;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class QuasarSync implements Sync, Syncer {
    private volatile boolean done = false;
    private Scheduler.Job job;
    private final SimpleConditionSynchronizer sync;
    private final Collection<Sync> children;

    public QuasarSync() {
        this.sync = new SimpleConditionSynchronizer();
        this.children = new CopyOnWriteArrayList<Sync>();
    }

    public void reset() {
        done = false;
    }

    public Scheduler.Job getJob() {
        return job;
    }

    @Override
    public void setJob(Scheduler.Job<?> job) {
        this.job = job;
    }

    @Override
    public void done() {
        // Idempotent: a second call neither signals again nor changes state.
        if (done)
            return;

        done = true;
        sync.signalAll();
    }

    private void join1() throws InterruptedException, SuspendExecution {
        job.preJoin();
        if (done) {
            job.postJoin();
            return;
        }
        // Because done is re-checked after registering, a signalAll that arrives after this point
        // still wakes the waiter.
        sync.register();
        int i = 0;
        try {
            while (!done) {
                sync.await(i++);
            }
        } finally {
            sync.unregister();
        }
        job.postJoin();
    }

    private long joinNanos1(long nanos) throws InterruptedException, SuspendExecution {
        job.preJoin();
        if (done) {
            job.postJoin();
            return nanos;
        }

        // The remaining time is recomputed from a fixed deadline after each wake, so repeated
        // wakeups never extend the total wait.
        final long deadline = System.nanoTime() + nanos;
        sync.register();
        int i = 0;
        try {
            while (!done) {
                if (nanos <= 0)
                    return nanos;
                sync.awaitNanos(i, nanos);
                nanos = deadline - System.nanoTime();
                i++;
            }
        } finally {
            sync.unregister();
        }
        job.postJoin();
        return nanos;
    }

    /**
     * For a Sync that is not a QuasarSync, remaining time is measured around its own timed join,
     * and -1 is returned on timeout. A QuasarSync is joined with its own children, as join() does.
     */
    private static long joinNanos(Sync sync, long nanos) throws InterruptedException, SuspendExecution {
        if (sync instanceof QuasarSync) {
            nanos = ((QuasarSync) sync).joinNanos1(nanos);
            for (Sync child : ((QuasarSync) sync).children) {
                if (nanos <= 0)
                    break;
                nanos = joinNanos(child, nanos);
            }
            return nanos;
        }
        // Example: with 50 ms left, a child join that succeeds after 20 ms leaves 30 ms for the
        // next child; a failed join returns -1, which stops the callers' loops.
        final long start = System.nanoTime();
        if (!sync.join(nanos, TimeUnit.NANOSECONDS))
            return -1L;
        final long elapsed = System.nanoTime() - start;
        return nanos - elapsed;
    }

    protected boolean join1(long timeout, TimeUnit unit) throws InterruptedException, SuspendExecution {
        return joinNanos1(unit.toNanos(timeout)) > 0;
    }

    @Override
    public void join() throws InterruptedException, SuspendExecution {
        join1();
        // Iterates a copy-on-write snapshot, so children added during the join are not waited for
        // here.
        for (Sync child : children)
            child.join();
    }

    protected boolean isDone1() {
        return done;
    }

    @Override
    public boolean join(long timeout, TimeUnit unit) throws InterruptedException, SuspendExecution {
        // Example: with a 100 ms timeout, if this handle finishes after 30 ms the children get the
        // remaining 70 ms; the result is true only if time is left after the last child.
        long nanos = joinNanos1(unit.toNanos(timeout));
        for (Sync child : children) {
            if (nanos <= 0)
                break;
            nanos = joinNanos(child, nanos);
        }

        return nanos > 0;
    }

    @Override
    public boolean isDone() {
        if (!done)
            return false;
        for (Sync child : children)
            if (!child.isDone())
                return false;
        return true;
    }

    @Override
    public void addChild(Syncer sync) {
        assert sync != this;
        // The cast requires each child Syncer to also be a Sync.
        children.add((Sync) sync);
    }

    protected Collection<Sync> getChildren() {
        return children;
    }
}
