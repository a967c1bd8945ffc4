package co.paralleluniverse.db.tree;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Runs tree operations as jobs: a descend from the root, a climb from a data ref, a visit of one
 * element, or a join of two trees.
 */
public abstract class Scheduler<R> {
    public abstract void setTree(Tree<R, ?> tree);

    public <T> Job<R> descend(LockMode lockMode, Operation<R, T> op) {
        return descend(lockMode, false, op);
    }

    public abstract <T> Job<R> descend(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op);

    public abstract <T> Job<R> climb(R dataRef, ClimbOperation<R, T> op, LockMode lockMode);

    public abstract <T> Job<R> visitElement(R dataRef, Operation<R, T> op, LockMode lockMode);

    public abstract <R2, T, T2> Job<R> descendJoin(Scheduler<R2> other, LockMode lockMode, JoinOperation<R, T, R2, T2> op);

    public abstract void execute(Job<R> job);

    public abstract DbStore<R, ?> getStore();

    public abstract int getQueueLength();

    public abstract Collection<Object> createCollection();

    public abstract void verifyNotInTransaction();

    public void unregisterMBeans() {
    }

    public void awaitIdle() throws InterruptedException {
    }

    public void awaitDone(long timeoutMillis) throws InterruptedException {
    }

    protected boolean isCompatibleJoinScheduler(Scheduler scheduler) {
        return scheduler.getClass() == getClass();
    }

    /**
     * The scheduler's view of one operation at work: it locks, reads and schedules nodes for it.
     */
    public static interface Task<R> {
        void record(int level, String clazz, String method, String format, Object... args);

        AbstractReferencedObject<R> get(R ref);

        Tree<R, ?> getTree();

        /**
         * Locks ref for the rest of the job.
         */
        void lock(R ref, LockMode lockMode);

        void unlock(R ref, LockMode lockMode);

        boolean amHoldingX(R ref);

        void unlockNodeX(R ref);

        boolean tryLockNodeXSpecial(R ref);

        void unlockNodeXSpecial(R ref);

        void removeFromStore(R ref);

        <T> Node.Iterator<R, T> nodeIterator();

        /**
         * Turns the provisional locks the task holds into locks of the given mode.
         */
        void finalizeLock(LockMode lockMode);

        /**
         * Continues op at the given child of node, locked in lockMode.
         */
        <T> void schedule(Node<R, T> node, int child, LockMode lockMode, Operation<R, T> op);
    }

    /**
     * One operation on the tree. init runs once when its job starts (returning false ends the job
     * there); run is called on every node and element the operation reaches; done once at the end.
     */
    public static abstract class Operation<R, T> implements Serializable {
        public boolean init(Task<R> task) {
            return true;
        }

        public void run(Task<R> task, Node<R, T> node) {
        }

        public void run(Task<R> task, Data<R, T> data) {
        }

        public void done(Task<R> task) {
        }

        public boolean isInsert() {
            return false;
        }

        public boolean isUpdate() {
            return false;
        }

        public Object getResult(Task<R> task) {
            return null;
        }

        public void mergeResult(Object result) {
        }
    }

    /**
     * An operation that starts at an element and climbs to the nodes above it.
     */
    public static abstract class ClimbOperation<R, T> extends Operation<R, T> {
    }

    /**
     * An operation over pairs from this tree (R, T) and another (R2, T2).
     */
    public static abstract class JoinOperation<R, T, R2, T2> extends Operation<R, T> {
    }

    public static interface CompositeOperation {
        List<? extends Operation<?, ?>> getOps();
    }

    public static interface Job<R> {
        void join();

        void preJoin();

        void postJoin();
    }
}
