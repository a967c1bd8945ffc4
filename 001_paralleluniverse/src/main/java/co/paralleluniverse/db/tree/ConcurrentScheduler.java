package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory;
import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A scheduler over a DbStore with transactions: it turns operations into jobs, each job into tasks
 * that run the operation at one ref under a lock, and tracks pending jobs.
 */
public abstract class ConcurrentScheduler<R, Txn> extends Scheduler<R> {
    protected final boolean DEFERRED_LOCKING;
    protected final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    private final DbStore<R, Txn> store;
    private final DbBuilder builder;
    private final FlightRecorderMessageFactory messageFactory;
    private final AtomicInteger pending = new AtomicInteger();
    private Tree<R, ?> tree;

    protected ConcurrentScheduler(DbStore<R, Txn> store, DbBuilder builder) {
        this.store = store;
        this.builder = builder;
        this.DEFERRED_LOCKING = builder.isDeferredLocking();
        this.uncaughtExceptionHandler = builder.getUncaughtExceptionHandler() != null ? builder.getUncaughtExceptionHandler() : new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
            }
        };
        this.messageFactory = builder.getFlightRecorderMessageFactory();
    }

    @Override
    public void setTree(Tree<R, ?> tree) {
        this.tree = tree;
    }

    protected Tree<R, ?> getTree() {
        return tree;
    }

    @Override
    public DbStore<R, Txn> getStore() {
        return store;
    }

    protected DbBuilder getBuilder() {
        return builder;
    }

    public int numPending() {
        return pending.get();
    }

    public Object getPendingJobsTracker() {
        return "pending jobs: " + pending.get();
    }

    protected PerformanceMonitor getMonitor() {
        return builder.getPerfMonitor();
    }

    public FlightRecorder getFlightRecorder() {
        return Debug.getGlobalFlightRecorder();
    }

    /**
     * The job whose transaction is open on this thread, or null.
     */
    public Object getCurrentTransactionState() {
        return store.getCurrentTransaction();
    }

    public void setCurrentTransaction(Job<R, Txn> job) {
        store.setCurrentTransaction(job != null ? job.getTxn() : null);
    }

    @Override
    public void verifyNotInTransaction() {
        if (store.getCurrentTransaction() != null)
            throw new IllegalStateException("Cannot call this method inside a transaction");
    }

    public void record(int level, String clazz, String method, String format, Object... args) {
        if (Debug.isDebug())
            getFlightRecorder().record(level, messageFactory.makeFlightRecorderMessage(clazz, method, format, args));
    }

    public void record(String clazz, String method, String format, Object... args) {
        record(1, clazz, method, format, args);
    }

    @Override
    public void execute(Scheduler.Job<R> job) {
        pending.incrementAndGet();
    }

    @Override
    public <T> Scheduler.Job<R> descend(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    @Override
    public <T> Scheduler.Job<R> climb(R dataRef, ClimbOperation<R, T> op, LockMode lockMode) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    @Override
    public <T> Scheduler.Job<R> visitElement(R dataRef, Operation<R, T> op, LockMode lockMode) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    @Override
    public <R2, T, T2> Scheduler.Job<R> descendJoin(Scheduler<R2> other, LockMode lockMode, JoinOperation<R, T, R2, T2> op) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    //<editor-fold defaultstate="collapsed" desc="Jobs and tasks">
    ///////////// Jobs and tasks ///////////////////////////////////
    /**
     * One scheduled request: its operation, transaction, initial executor and outcome.
     */
    public static class Job<R, Txn> implements Scheduler.Job<R> {
        final Operation<R, ?> op;
        final ConcurrentScheduler<R, Txn> scheduler;
        final LockMode lockMode;
        final R ref;
        Txn txn;
        private final Syncer syncer;
        private TaskExecutor<R, Txn> initialExecutor;
        private volatile Throwable exception;

        protected Job(Operation<R, ?> op, ConcurrentScheduler<R, Txn> scheduler, LockMode lockMode, R ref, Syncer syncer) {
            this.op = op;
            this.scheduler = scheduler;
            this.lockMode = lockMode;
            this.ref = ref;
            this.syncer = syncer;
        }

        public Operation<R, ?> getOp() {
            return op;
        }

        public Txn getTxn() {
            return txn;
        }

        public DbStore<R, Txn> getStore() {
            return scheduler.getStore();
        }

        protected ConcurrentScheduler<R, Txn> getScheduler() {
            return scheduler;
        }

        public Syncer getSyncer() {
            return syncer;
        }

        public void setInitialExecutor(TaskExecutor<R, Txn> executor) {
            this.initialExecutor = executor;
        }

        protected TaskExecutor<R, Txn> getInitialExecutor() {
            return initialExecutor;
        }

        public void run() {
            throw new UnsupportedOperationException("Not yet implemented: the tree engine");
        }

        protected ConcurrentSchedulerTask<R, Txn> createTask() {
            return new ConcurrentSchedulerTask<R, Txn>(this, initialExecutor);
        }

        public void done() {
            throw new UnsupportedOperationException("Not yet implemented: the tree engine");
        }

        public void setException(ConcurrentSchedulerTask<R, Txn> task, Throwable t) {
            this.exception = t;
        }

        public Throwable getException() {
            return exception;
        }

        @Override
        public void join() {
            initialExecutor.internalJoin();
        }

        @Override
        public void preJoin() {
        }

        @Override
        public void postJoin() {
        }
    }

    /**
     * A job over two trees.
     */
    public static class JoinJob<R, Txn> extends Job<R, Txn> {
        private final DbStore otherStore;

        protected JoinJob(Operation<R, ?> op, ConcurrentScheduler<R, Txn> scheduler, DbStore otherStore, Syncer syncer) {
            super(op, scheduler, LockMode.S, null, syncer);
            this.otherStore = otherStore;
        }

        public DbStore getOtherStore() {
            return otherStore;
        }
    }

    /**
     * A job that carries changes up the tree; its descriptors are never handed to other nodes.
     */
    public static class PropagateJob<R, Txn> extends Job<R, Txn> {
        protected PropagateJob(Operation<R, ?> op, ConcurrentScheduler<R, Txn> scheduler, R ref, Syncer syncer) {
            super(op, scheduler, LockMode.X, ref, syncer);
        }
    }

    /**
     * Marks jobs that are not counted as the user's pending operations.
     */
    public static interface HiddenJob {
    }

    /**
     * One op scheduled at one ref with its lock mode, with the parent ref and mode and a counter
     * shared by all sibling descriptors; the counter reaching 0 releases the parent lock.
     */
    public static class OpDescriptor<R> implements Serializable {
        public LockMode lockMode;
        public R ref;
        public LockMode parentLockMode;
        public R parentRef;
        private final Operation<R, ?> op;
        private final boolean data;
        private final boolean locked;
        private transient Object parentLockCounter;

        public OpDescriptor(Operation<R, ?> op, R ref, LockMode lockMode, boolean data, boolean locked, R parentRef, LockMode parentLockMode) {
            this.op = op;
            this.ref = ref;
            this.lockMode = lockMode;
            this.data = data;
            this.locked = locked;
            this.parentRef = parentRef;
            this.parentLockMode = parentLockMode;
        }

        public Operation<R, ?> getOp() {
            return op;
        }

        public boolean isData() {
            return data;
        }

        public boolean isLocked() {
            return locked;
        }

        public Object getParentLockCounter() {
            return parentLockCounter;
        }

        public void setParentLockCounter(Object parentLockCounter) {
            this.parentLockCounter = parentLockCounter;
        }

        @Override
        public String toString() {
            return "OpDescriptor{op: " + op + " ref: " + ref + " lockMode: " + lockMode + " parent: " + parentRef + "}";
        }
    }

    /**
     * Executes a job's tasks: runs the initial task, hands one child task per descriptor on, and
     * joins them.
     */
    public static interface TaskExecutor<R, Txn> {
        void run(ConcurrentSchedulerTask<R, Txn> task);

        void submitTasks(ConcurrentSchedulerTask<R, Txn> task, Collection<? extends OpDescriptor<R>> ods);

        TaskAux createTaskAux();

        void internalJoin();

        boolean internalJoin(long timeout, TimeUnit unit);
    }

    /**
     * Per-task help for resumable execution points and for spinning while waiting on a lock.
     */
    public static interface TaskAux {
        boolean reachedExecutionPoint(int label);

        void resetExecutionPoint(int label);

        int getExecutionPoint();

        void spinAwait(int iteration);

        long getSpinCycles();

        long getSpinTime();
    }

    /**
     * The task of one job on one executor.
     */
    public static class ConcurrentSchedulerTask<R, Txn> implements Scheduler.Task<R> {
        protected final Job<R, Txn> job;
        protected final TaskExecutor<R, Txn> executor;
        private OpDescriptor<R> od;

        public ConcurrentSchedulerTask(Job<R, Txn> job, TaskExecutor<R, Txn> executor) {
            this.job = job;
            this.executor = executor;
        }

        public OpDescriptor<R> getOd() {
            return od;
        }

        public R getRef() {
            return od != null ? od.ref : null;
        }

        public LockMode getCurrentLockMode() {
            return od != null ? od.lockMode : null;
        }

        /**
         * Continues the described op at its ref.
         */
        public void cont(OpDescriptor<R> od) {
            this.od = od;
            throw new UnsupportedOperationException("Not yet implemented: the tree engine");
        }

        @Override
        public void record(int level, String clazz, String method, String format, Object... args) {
            job.scheduler.record(level, clazz, method, format, args);
        }

        @Override
        public AbstractReferencedObject<R> get(R ref) {
            return job.getStore().get(ref, job.txn);
        }

        @Override
        public boolean amHoldingX(R ref) {
            return job.getStore().amHoldingX(ref, job.txn);
        }

        @Override
        public void unlockNodeX(R ref) {
            job.getStore().unlock(ref, LockMode.X, job.txn);
        }

        @Override
        public boolean tryLockNodeXSpecial(R ref) {
            return job.getStore().tryLock(ref, LockMode.X, job.txn);
        }

        @Override
        public void unlockNodeXSpecial(R ref) {
            job.getStore().unlock(ref, LockMode.X, job.txn);
        }

        @Override
        public void removeFromStore(R ref) {
            job.getStore().remove(ref, job.txn);
        }

        @Override
        public <T> Node.Iterator<R, T> nodeIterator() {
            throw new UnsupportedOperationException("Not yet implemented: the tree engine");
        }

        @Override
        public void finalizeLock(LockMode lockMode) {
            throw new UnsupportedOperationException("Not yet implemented: the tree engine");
        }

        @Override
        public <T> void schedule(Node<R, T> node, int child, LockMode lockMode, Operation<R, T> op) {
            throw new UnsupportedOperationException("Not yet implemented: the tree engine");
        }
    }

    /**
     * The task of a join job, which holds a position in the other tree too.
     */
    public static class JoinTask<R, Txn> extends ConcurrentSchedulerTask<R, Txn> {
        private Object otherRef;
        private LockMode otherLockMode;

        public JoinTask(JoinJob<R, Txn> job, TaskExecutor<R, Txn> executor) {
            super(job, executor);
        }

        public Object getOtherRef() {
            return otherRef;
        }

        public LockMode getOtherCurrentLockMode() {
            return otherLockMode;
        }
    }
    //</editor-fold>
}
