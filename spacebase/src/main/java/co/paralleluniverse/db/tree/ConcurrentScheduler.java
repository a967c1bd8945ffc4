package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory;
import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

import co.paralleluniverse.common.util.Exceptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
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
    private final SyncFactory<?> syncFactory;
    private final AtomicInteger pending = new AtomicInteger();
    private final ThreadLocal<Job<R, Txn>> currentJob = new ThreadLocal<Job<R, Txn>>();
    // readers read the root optimistically, checking its version, where the store allows it
    private final boolean optimistic;
    private final int optimisticRetryLimit;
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
        this.syncFactory = builder.getSyncFactory();
        this.optimistic = builder.isOptimisticLocking() && store.optimisticLockingPossible();
        this.optimisticRetryLimit = builder.getOptimisticLockingRetryLimit();
    }

    private Syncer newSync() {
        return syncFactory != null ? syncFactory.newSync() : null;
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
     * The transaction of the job that runs on this thread, or null.
     */
    public Object getCurrentTransactionState() {
        final Job<R, Txn> job = currentJob.get();
        return job != null ? job.getTxn() : null;
    }

    public void setCurrentTransaction(Job<R, Txn> job) {
        currentJob.set(job);
    }

    @Override
    public void verifyNotInTransaction() {
        if (currentJob.get() != null)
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
    }

    /**
     * Runs op from the root down; a job with a null ref starts at the current root.
     */
    @Override
    public <T> Scheduler.Job<R> descend(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
        return schedule(new Job<R, Txn>(op, this, lockMode == LockMode.S && optimistic ? LockMode.O : lockMode, null, newSync()));
    }

    /**
     * Runs op from the node that holds the element up; the op checks that the element is still
     * there once the node is locked.
     */
    @Override
    public <T> Scheduler.Job<R> climb(R dataRef, ClimbOperation<R, T> op, LockMode lockMode) {
        try {
            return schedule(new Job<R, Txn>(op, this, lockMode, store.getParent(dataRef), newSync()));
        } catch (IKnowWhatImDoing e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public <T> Scheduler.Job<R> visitElement(R dataRef, Operation<R, T> op, LockMode lockMode) {
        return schedule(new Job<R, Txn>(op, this, lockMode, dataRef, newSync()));
    }

    private Job<R, Txn> schedule(Job<R, Txn> job) {
        if (job.getSyncer() != null)
            job.getSyncer().setJob(job);
        execute(job);
        // counted once handed on, so that a submitter held back by backpressure does not count
        // (the job may be done already, taking the count below zero for a moment)
        pending.incrementAndGet();
        return job;
    }

    @Override
    public <R2, T, T2> Scheduler.Job<R> descendJoin(Scheduler<R2> other, LockMode lockMode, JoinOperation<R, T, R2, T2> op) {
        if (!isCompatibleJoinScheduler(other))
            throw new IllegalArgumentException("Cannot join with a store of another kind");
        return schedule(new JoinJob<R, Txn>(op, this, other.getStore(), newSync()));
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
        private final CountDownLatch completed = new CountDownLatch(1);
        private final List<R> heldRefs = new ArrayList<R>();
        private final List<LockMode> heldModes = new ArrayList<LockMode>();
        private ConcurrentSchedulerTask<R, Txn> task;
        private TaskExecutor<R, Txn> initialExecutor;
        private volatile Throwable exception;
        private final long startNanos;

        protected Job(Operation<R, ?> op, ConcurrentScheduler<R, Txn> scheduler, LockMode lockMode, R ref, Syncer syncer) {
            this.op = op;
            this.scheduler = scheduler;
            this.lockMode = lockMode;
            this.ref = ref;
            this.syncer = syncer;
            this.startNanos = scheduler.getMonitor() != null ? scheduler.getMonitor().nanoTime() : 0;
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

        /**
         * Opens the transaction and runs the job; a failure is kept for the joiners. done()
         * follows once every task of the job has ended.
         */
        public void run() {
            this.txn = getStore().newTransaction(this);
            try {
                run1();
            } catch (Throwable t) {
                setException(task, t);
            }
        }

        /**
         * Runs the op's init and, unless init says otherwise, the op at the job's ref, with the
         * job current on this thread.
         */
        protected void run1() {
            this.task = createTask();
            scheduler.setCurrentTransaction(this);
            try {
                if (runOpInit(task)) {
                    run(task);
                    task.cont(new OpDescriptor<R>(op, ref, lockMode, ref != null && getStore().isData(ref), false, null, null));
                }
            } finally {
                scheduler.setCurrentTransaction(null);
            }
        }

        protected boolean runOpInit(ConcurrentSchedulerTask<R, Txn> task) {
            return op.init(task);
        }

        /**
         * Hands the job's first task to its initial executor.
         */
        protected void run(ConcurrentSchedulerTask<R, Txn> task) {
            getInitialExecutor().run(task);
        }

        protected ConcurrentSchedulerTask<R, Txn> createTask() {
            return new ConcurrentSchedulerTask<R, Txn>(this, initialExecutor);
        }

        /**
         * Ends the job: the op's done (unless it failed), then every lock it still holds is
         * released and its transaction closed, and the joiners are woken.
         */
        public void done() {
            try {
                if (exception == null && task != null && op != null)
                    op.done(task);
            } catch (Throwable t) {
                setException(task, t);
            }
            try {
                unlockAll();
                if (txn != null)
                    getStore().closeTransaction(txn);
            } catch (Throwable t) {
                // the joiners are woken all the same, and get the failure
                setException(task, t);
            } finally {
                if (!(this instanceof HiddenJob))
                    scheduler.pending.decrementAndGet();
                if (scheduler.getMonitor() != null && op != null)
                    scheduler.getMonitor().jobDone(opName(op), startNanos);
                completed.countDown();
                if (syncer != null)
                    syncer.done();
            }
        }

        /**
         * The op's kind for the monitors: its class, or the one an anonymous op extends, less "Op".
         */
        private static String opName(Object op) {
            Class<?> c = op.getClass();
            while (c.isAnonymousClass())
                c = c.getSuperclass();
            final String name = c.getSimpleName();
            return name.endsWith("Op") ? name.substring(0, name.length() - 2) : name;
        }

        public void setException(ConcurrentSchedulerTask<R, Txn> task, Throwable t) {
            if (exception == null)
                this.exception = t;
        }

        public Throwable getException() {
            return exception;
        }

        /**
         * Waits for the job; a failure of the job is thrown here.
         */
        @Override
        public void join() {
            boolean interrupted = false;
            for (;;) {
                try {
                    completed.await();
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
            if (exception != null)
                throw Exceptions.rethrow(exception);
        }

        public boolean join(long timeout, TimeUnit unit) throws InterruptedException {
            if (!completed.await(timeout, unit))
                return false;
            if (exception != null)
                throw Exceptions.rethrow(exception);
            return true;
        }

        //<editor-fold defaultstate="collapsed" desc="Locks">
        ///////////// Locks ///////////////////////////////////
        R lockRoot(LockMode mode) {
            for (;;) {
                final R root = getStore().getRoot();
                lock(root, mode);
                if (root.equals(getStore().getRoot()))
                    return root;
                unlock(root, mode);
            }
        }

        void lock(R ref, LockMode mode) {
            getStore().lock(ref, mode, txn);
            held(ref, mode);
        }

        boolean tryLock(R ref, LockMode mode) {
            if (!getStore().tryLock(ref, mode, txn))
                return false;
            held(ref, mode);
            return true;
        }

        private synchronized void held(R ref, LockMode mode) {
            heldRefs.add(ref);
            heldModes.add(mode);
        }

        void unlock(R ref, LockMode mode) {
            synchronized (this) {
                for (int i = heldRefs.size() - 1; i >= 0; i--) {
                    if (heldRefs.get(i).equals(ref) && heldModes.get(i) == mode) {
                        heldRefs.remove(i);
                        heldModes.remove(i);
                        break;
                    }
                }
            }
            getStore().unlock(ref, mode, txn);
        }

        /**
         * Turns every provisional lock into mode, in the order they were taken (top down).
         */
        synchronized void finalizeLocks(LockMode mode) {
            for (int i = 0; i < heldRefs.size(); i++) {
                if (heldModes.get(i) != LockMode.P)
                    continue;
                final R ref = heldRefs.get(i);
                // a store that holds P exclusively has it as X already
                if (mode != LockMode.X || !getStore().amHoldingX(ref, txn))
                    getStore().lock(ref, mode, txn);
                if (mode != LockMode.X)
                    getStore().unlock(ref, LockMode.P, txn);
                heldModes.set(i, mode);
            }
        }

        private synchronized void unlockAll() {
            for (int i = heldRefs.size() - 1; i >= 0; i--)
                getStore().unlock(heldRefs.get(i), heldModes.get(i), txn);
            heldRefs.clear();
            heldModes.clear();
        }
        //</editor-fold>

        @Override
        public void preJoin() {
        }

        /**
         * A sync that waited for the job throws its failure here.
         */
        @Override
        public void postJoin() {
            if (exception != null)
                throw Exceptions.rethrow(exception);
        }
    }

    /**
     * A job over two trees.
     */
    public static class JoinJob<R, Txn> extends Job<R, Txn> {
        private final DbStore otherStore;
        private final Set<Object> otherLocked = new HashSet<Object>();

        protected JoinJob(Operation<R, ?> op, ConcurrentScheduler<R, Txn> scheduler, DbStore otherStore, Syncer syncer) {
            super(op, scheduler, LockMode.S, null, syncer);
            this.otherStore = otherStore;
        }

        public DbStore getOtherStore() {
            return otherStore;
        }

        @Override
        protected ConcurrentSchedulerTask<R, Txn> createTask() {
            return new JoinTask<R, Object, Txn>(this, getInitialExecutor());
        }

        /**
         * Locks a ref of the other tree S, once, for the rest of the job.
         */
        synchronized void lockOther(Object ref) {
            if (otherLocked.add(ref))
                otherStore.lock(ref, LockMode.S, txn);
        }

        @Override
        public void done() {
            synchronized (this) {
                for (Object ref : otherLocked)
                    otherStore.unlock(ref, LockMode.S, txn);
                otherLocked.clear();
            }
            super.done();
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

        /**
         * Whether an optimistic (O) visit of ref must lock S instead.
         */
        default boolean shouldTurnOToS(Operation<R, ?> op, R ref) {
            return false;
        }

        /**
         * The counter of the children that still hold on to their parent's lock.
         */
        default <Ref> Object makeLockCounter(Ref ref, LockMode lockMode, Txn txn) {
            return new AtomicInteger();
        }

        default <Ref> int addLockCounter(Object counter, Ref ref, LockMode lockMode, Txn txn, int delta) {
            return ((AtomicInteger) counter).addAndGet(delta);
        }

        /**
         * A child has locked itself: the last one releases the parent's lock.
         */
        default <Ref> void decrementParentLock(ConcurrentSchedulerTask<Ref, Txn> task, OpDescriptor<Ref> od, DbStore<Ref, Txn> store) {
            if (((AtomicInteger) od.getParentLockCounter()).decrementAndGet() == 0)
                task.job.unlock(od.parentRef, od.parentLockMode);
        }

        default <R2> void decrementParentLock(JoinTask<R, R2, Txn> task, OpDescriptor<R> od1, OpDescriptor<R2> od2, DbStore<R, Txn> store) {
            decrementParentLock(task, od1, store);
        }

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
        private AbstractReferencedObject<R> current;
        private List<OpDescriptor<R>> scheduled;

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
            final OpDescriptor<R> prevOd = this.od;
            final AbstractReferencedObject<R> prevCurrent = this.current;
            final List<OpDescriptor<R>> prevScheduled = this.scheduled;
            final boolean optimistic = od.lockMode == LockMode.O && (od.ref == null || !executor.shouldTurnOToS(od.getOp(), od.ref));
            if (od.lockMode == LockMode.O)
                od.lockMode = LockMode.S; // an optimistic read ends with the node locked S
            final LockMode mode = od.lockMode;
            this.od = od;
            this.scheduled = null;
            boolean release = false;
            try {
                if (!(optimistic && readOptimistically(od))) {
                    if (od.ref == null)
                        od.ref = job.lockRoot(mode);
                    else if (!od.isLocked() && !(mode == LockMode.X && amHoldingX(od.ref)))
                        lock(od.ref, mode); // what the job already holds X is not locked again
                    this.current = get(od.ref);
                    runOp(od);
                }
                release = mode == LockMode.S;
                // lock coupling: the last sibling to lock itself releases the parent's shared lock
                if (od.getParentLockCounter() != null)
                    executor.decrementParentLock(this, od, job.getStore());
                final List<OpDescriptor<R>> children = scheduled;
                if (children != null) {
                    if (release) {
                        final Object counter = executor.makeLockCounter(od.ref, mode, job.txn);
                        executor.addLockCounter(counter, od.ref, mode, job.txn, children.size());
                        for (OpDescriptor<R> child : children)
                            child.setParentLockCounter(counter);
                        release = false;
                    }
                    executor.submitTasks(this, children);
                }
            } catch (Throwable t) {
                // the job fails, and its other tasks end as usual, so that it ends and unlocks
                job.setException(this, t);
                job.scheduler.uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            } finally {
                if (release)
                    job.unlock(od.ref, mode);
                this.od = prevOd;
                this.current = prevCurrent;
                this.scheduled = prevScheduled;
            }
        }

        private void runOp(OpDescriptor<R> od) {
            record(1, "ConcurrentSchedulerTask", "cont", "running %s on %s", od, current);
            if (current instanceof Data)
                ((Operation<R, Object>) od.getOp()).run(this, (Data<R, Object>) current);
            else if (current != null)
                ((Operation<R, Object>) od.getOp()).run(this, (Node<R, Object>) current);
        }

        /**
         * Runs the op at the node before locking it, then locks the node S if its version has
         * not moved meanwhile; false, with nothing held, once that has failed as many times as
         * the builder allows.
         */
        private boolean readOptimistically(OpDescriptor<R> od) {
            final DbStore<R, Txn> store = job.getStore();
            for (int i = 0; i < job.scheduler.optimisticRetryLimit; i++) {
                final R ref = od.ref != null ? od.ref : store.getRoot();
                final int version = store.getVersion(ref, job.txn);
                if (version < 0)
                    continue;
                this.scheduled = null;
                this.current = get(ref);
                runOp(od);
                if (store.lock(ref, version, LockMode.S, job.txn) == -1)
                    continue;
                if (od.ref == null && !ref.equals(store.getRoot())) {
                    store.unlock(ref, LockMode.S, job.txn);
                    continue;
                }
                job.held(ref, LockMode.S);
                od.ref = ref;
                return true;
            }
            this.scheduled = null;
            return false;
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

        /**
         * X locks are held until the job ends (two-phase locking), so a node unlocked here is
         * released then, after every change of the job is made.
         */
        @Override
        public void unlockNodeX(R ref) {
        }

        @Override
        public boolean tryLockNodeXSpecial(R ref) {
            return job.tryLock(ref, LockMode.X);
        }

        @Override
        public void unlockNodeXSpecial(R ref) {
        }

        @Override
        public void removeFromStore(R ref) {
            job.getStore().remove(ref, job.txn);
        }

        /**
         * Iterates over the children of the node the task is at.
         */
        @Override
        public <T> Node.Iterator<R, T> nodeIterator() {
            final Node<R, T> node = (Node<R, T>) current;
            return new Node.Iterator<R, T>() {
                private int child = -1;

                @Override
                public boolean hasNext() {
                    return child + 1 < node.getNumChildren(ConcurrentSchedulerTask.this);
                }

                @Override
                public R next() {
                    return node.getChild(ConcurrentSchedulerTask.this, ++child);
                }

                @Override
                public Node<R, T> node() {
                    return node;
                }

                @Override
                public int child() {
                    return child;
                }
            };
        }

        @Override
        public void finalizeLock(LockMode lockMode) {
            job.finalizeLocks(lockMode);
        }

        /**
         * The scheduled ops run, each under its own lock, once the op at the current node returns.
         */
        @Override
        public <T> void schedule(Node<R, T> node, int child, LockMode lockMode, Operation<R, T> op) {
            if (scheduled == null)
                scheduled = new ArrayList<OpDescriptor<R>>();
            scheduled.add(new OpDescriptor<R>(op, node.getChild(this, child), lockMode, node.isData(this, child), false, node.getRef(), od.lockMode));
        }

        /**
         * Tries the lock a few times first, spinning or yielding in between as the executor's
         * TaskAux says.
         */
        @Override
        public void lock(R ref, LockMode mode) {
            final TaskAux aux = executor != null ? executor.createTaskAux() : null;
            for (int i = 0; aux != null && i < 8; i++) {
                if (job.tryLock(ref, mode))
                    return;
                aux.spinAwait(i);
            }
            job.lock(ref, mode);
        }

        @Override
        public void unlock(R ref, LockMode mode) {
            job.unlock(ref, mode);
        }

        @Override
        public Tree<R, ?> getTree() {
            return job.scheduler.getTree();
        }
    }

    /**
     * The task of a join job, which holds a position in the other tree too.
     */
    public static class JoinTask<R, R2, Txn> extends ConcurrentSchedulerTask<R, Txn> {
        private Object otherRef;
        private LockMode otherLockMode;

        public JoinTask(JoinJob<R, Txn> job, TaskExecutor<R, Txn> executor) {
            super(job, executor);
        }

        /**
         * The other tree's root, locked S.
         */
        public Object lockOtherRoot() {
            final DbStore store = ((JoinJob<R, Txn>) job).getOtherStore();
            for (;;) {
                final Object root = store.getRoot();
                ((JoinJob<R, Txn>) job).lockOther(root);
                if (root.equals(store.getRoot()))
                    return root;
            }
        }

        /**
         * The other tree's object at ref, which stays locked S for the rest of the job.
         */
        public AbstractReferencedObject<?> getOther(Object ref) {
            ((JoinJob<R, Txn>) job).lockOther(ref);
            this.otherRef = ref;
            this.otherLockMode = LockMode.S;
            return ((JoinJob<R, Txn>) job).getOtherStore().get(ref, job.txn);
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
