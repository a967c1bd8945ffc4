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

    protected Sync perhapsJoin(Sync sync) throws SuspendExecution {
        throw new UnsupportedOperationException("Not yet implemented: the fiber API");
    }

    protected void joinSync(Sync sync) throws SuspendExecution {
        throw new UnsupportedOperationException("Not yet implemented: the fiber API");
    }

    protected void joinSync(Scheduler.Job<R> job) throws SuspendExecution {
        throw new UnsupportedOperationException("Not yet implemented: the fiber API");
    }

    protected void setCurrentBlock(Scheduler.Job<R> job) {
        throw new UnsupportedOperationException("Not yet implemented: the fiber API");
    }

    protected void verifyNotInBlock() {
        throw new UnsupportedOperationException("Not yet implemented: the fiber API");
    }

    protected boolean isAsync() {
        throw new UnsupportedOperationException("Not yet implemented: the fiber API");
    }

    public void setCurrentStrandAsynchronous(boolean value) {
        throw new UnsupportedOperationException("Not yet implemented: the fiber API");
    }

    public boolean isCurrentStrandAsynchronous() {
        throw new UnsupportedOperationException("Not yet implemented: the fiber API");
    }

    public void joinAllPendingOperations() throws InterruptedException, SuspendExecution {
        throw new UnsupportedOperationException("Not yet implemented: the fiber API");
    }
}
