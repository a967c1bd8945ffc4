package co.paralleluniverse.db.quasar;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.db.tree.ForkJoinScheduler;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Tree;
import co.paralleluniverse.fibers.SuspendExecution;

import java.util.Collection;

/**
 * The fiber-facing base of a store: per-strand async preference, joins of job syncs that block
 * the fiber or not, and the block (open transaction) of the current strand.
 */
public abstract class DBaseImpl<R, T> implements DBase<T> {
    private final Tree<R, T> tree;
    // fiber code runs on a strand of its own, so these are per strand
    private final ThreadLocal<Boolean> async = new ThreadLocal<Boolean>();
    private final ThreadLocal<Scheduler.Job<R>> currentBlock = new ThreadLocal<Scheduler.Job<R>>();

    protected DBaseImpl(Tree<R, T> tree) {
        this.tree = tree;
    }

    public Tree<R, T> getTree() {
        return tree;
    }

    public String getName() {
        return tree.getName();
    }

    protected ForkJoinScheduler<R, ?> getScheduler() {
        return (ForkJoinScheduler<R, ?>) tree.getScheduler();
    }

    protected FlightRecorder getFlightRecorder() {
        return getScheduler().getFlightRecorder();
    }

    public Collection<Object> createCollection() {
        return tree.createCollection();
    }

    /**
     * Waits for the sync unless the current strand is asynchronous.
     */
    protected Sync perhapsJoin(Sync sync) throws SuspendExecution {
        if (!isAsync())
            joinSync(sync);
        return sync;
    }

    /**
     * Waits for the sync; a failure of its job is thrown here.
     */
    protected void joinSync(Sync sync) throws SuspendExecution {
        try {
            sync.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    protected void joinSync(Scheduler.Job<R> job) throws SuspendExecution {
        job.join();
    }

    /**
     * The job whose results the current strand holds open (an Element or ResultSet not yet
     * closed), or null.
     */
    protected void setCurrentBlock(Scheduler.Job<R> job) {
        currentBlock.set(job);
    }

    protected void verifyNotInBlock() {
        if (currentBlock.get() != null)
            throw new IllegalStateException("Cannot start a blocking operation before the open one is closed");
    }

    protected boolean isAsync() {
        return isCurrentStrandAsynchronous();
    }

    public void setCurrentStrandAsynchronous(boolean value) {
        async.set(value);
    }

    public boolean isCurrentStrandAsynchronous() {
        return Boolean.TRUE.equals(async.get());
    }

    public void joinAllPendingOperations() throws InterruptedException, SuspendExecution {
        getScheduler().awaitIdle();
    }
}
