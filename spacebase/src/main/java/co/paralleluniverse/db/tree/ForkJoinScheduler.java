/*
 * Runs database jobs on a fork/join pool that must be in async mode. execute registers a job with
 * the superclass, attaches an initial executor to it, then forks that executor when called from a
 * pool worker, or throttles the caller and submits it from outside. While the job runs it hands op
 * descriptors to submitTasks. submitTasks sets the pending count and starts one node executor per
 * descriptor, each built from the submitting executor. Parked node executors record heavily queued
 * locks in a shared map. External submitters read that map in applyBackpressure, and entries are
 * dropped as the queues drain.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.MonitorType;
import co.paralleluniverse.common.util.Exceptions;
import co.paralleluniverse.concurrent.forkjoin.BlockableCountedCompleter;
import co.paralleluniverse.concurrent.forkjoin.BlockableForkJoinTask;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;
import co.paralleluniverse.db.tree.monitoring.JMXForkJoinSchedulerMonitor;
import co.paralleluniverse.db.tree.monitoring.MetricsForkJoinSchedulerMonitor;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jsr166e.ConcurrentHashMapV8;
import jsr166e.ForkJoinPool;
import jsr166e.ForkJoinTask;

public class ForkJoinScheduler<R, Txn> extends ConcurrentScheduler<R, Txn> {
    /**
     * Spin iterations allowed before spinAwait yields; also added as a penalty once the current
     * task has parked at least once.
     */
    private static final int SPIN_CYCLES = 5;
    private final String name;
    private final JMXForkJoinSchedulerMonitor monitor;
    protected final ForkJoinPool fjPool;
    private final int queueBackpressure;
    private final int contentionBackpressure;
    /**
     * Maps a lock to the queue length seen when it crossed the threshold; null when contention
     * backpressure is off, so every use is guarded by contentionBackpressure > 0.
     */
    private final Map<ForkJoinReadWriteLock, Integer> highContentionLocks;

    public ForkJoinScheduler(DbStore<R, Txn> store, DbBuilder builder) {
        super(store, builder);
        if (!DEFERRED_LOCKING)
            throw new AssertionError("Must use deferred locking with the parallel scheduler");
        this.name = store.getName();
        // The builder's executor must be a jsr166e ForkJoinPool; any other executor type fails
        // this cast with ClassCastException.
        this.fjPool = (ForkJoinPool) builder.getExecutor();
        if (!fjPool.getAsyncMode())
            throw new IllegalArgumentException("ForkJoinPool used by SpaceBase must be in asyncMode");
        this.queueBackpressure = builder.getQueueBackpressure();
        this.contentionBackpressure = builder.getContentionBackpressure();
        // Entries are added in onParked and removed in cleanupHighContentionLocks and
        // clearEnqueued, from several threads at once, hence the concurrent map.
        this.highContentionLocks = contentionBackpressure > 0 ? new ConcurrentHashMapV8<ForkJoinReadWriteLock, Integer>() : null;
        this.monitor = makeMonitor(store.getName(), builder);
    }

    private JMXForkJoinSchedulerMonitor makeMonitor(String name, DbBuilder builder) {
        // Both monitor kinds get the pool and the contention map, which may be null.
        if (builder.getMonitoringType() == MonitorType.METRICS)
            return new MetricsForkJoinSchedulerMonitor(name, fjPool, highContentionLocks);
        else
            return new JMXForkJoinSchedulerMonitor(name, fjPool, highContentionLocks);
    }

    @Override
    public void unregisterMBeans() {
        if (monitor instanceof JMXForkJoinSchedulerMonitor)
            monitor.unregister();
        super.unregisterMBeans();
    }

    @Override
    protected boolean isCompatibleJoinScheduler(Scheduler scheduler) {
        return scheduler instanceof ForkJoinScheduler;
    }

    @Override
    public Collection<Object> createCollection() {
        return new ThreadedBag<Object>();
    }

    /////////// Job Execution ///////////////////////////////////

    @Override
    public int getQueueLength() {
        // Counts only submissions made from outside the pool, not tasks forked by workers.
        return fjPool.getQueuedSubmissionCount();
    }

    @Override
    public void awaitIdle() throws InterruptedException {
        // Polls every 100 ms until the pool is quiescent and the superclass reports no pending
        // jobs; both must hold at the same check.
        while (!fjPool.isQuiescent() || this.numPending() > 0)
            Thread.sleep(100);
        assert numPending() == 0 : getPendingJobsTracker().toString();
    }

    @Override
    public void awaitDone(long timeout) throws InterruptedException {
        fjPool.shutdown();
        // The awaitTermination result is not checked, so this returns after the timeout even if
        // tasks are still running.
        fjPool.awaitTermination(timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public void execute(Scheduler.Job<R> schedulerJob) {
        super.execute(schedulerJob);
        final Job<R, Txn> job = (Job<R, Txn>) schedulerJob;
        // The executor is attached to the job before it is scheduled, so it is already set by the
        // time compute runs.
        TaskExecutor<R, Txn> initialTaskExecutor = createInitialTaskExecutor(job);
        job.setInitialExecutor(initialTaskExecutor);
        execute((BlockableForkJoinTask<?>) initialTaskExecutor);
    }

    protected TaskExecutor<R, Txn> createInitialTaskExecutor(Job<R, Txn> job) {
        return new InitialForkJoinTaskExecutor<R, Txn>(job);
    }

    protected void execute(BlockableForkJoinTask<?> action) {
        // Tasks spawned by a pool worker are forked onto that worker's queue and never throttled;
        // only callers outside the pool go through applyBackpressure.
        if (ForkJoinTask.inForkJoinPool())
            action.fork();
        else {
            applyBackpressure();
            fjPool.execute(action);
        }
    }

    public int getQueueBackpressure() {
        return queueBackpressure;
    }

    // Throttles external submitters: sleeps longer while far over the limits, then briefly until back under them.
    private void applyBackpressure() {
        if (queueBackpressure <= 0 && contentionBackpressure <= 0)
            return;
        try {
            // Stage one uses ten times each limit. For example, with queueBackpressure 100, stage
            // one sleeps 5 ms per round while more than 1000 jobs are pending, and stage two takes
            // over from 1000 down to 100.
            while (!Thread.currentThread().isInterrupted() && ((queueBackpressure > 0 && numPending() > 10 * queueBackpressure)
                    || (contentionBackpressure > 0 && maxContention() > contentionBackpressure * 10))) {
                Thread.sleep(5);
                // Cleaning between sleeps lets the contention condition clear, since stored queue
                // lengths are never refreshed, only removed.
                cleanupHighContentionLocks();
            }
            // Stage two sleeps 1 ms per round until pending jobs are back at or under the limit
            // and no high-contention lock is left. An interrupt ends both stages, and the
            // interrupt flag stays set for the caller.
            while (!Thread.currentThread().isInterrupted() && ((queueBackpressure > 0 && numPending() > queueBackpressure)
                    || (contentionBackpressure > 0 && !highContentionLocks.isEmpty()))) {
                Thread.sleep(1);
                cleanupHighContentionLocks();
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns the largest stored queue length, or 0 for an empty map. It is reached only when
     * contentionBackpressure > 0 because of the short-circuit, so the map is non-null here.
     */
    private int maxContention() {
        int max = 0;

        for (final int value : highContentionLocks.values())
            if (value > max)
                max = value;

        return max;
    }

    private void cleanupHighContentionLocks() {
        if (contentionBackpressure <= 0)
            return;

        // Removal through the iterator of the concurrent map tolerates puts made by onParked at
        // the same time.
        final Iterator<ForkJoinReadWriteLock> it = highContentionLocks.keySet().iterator();
        while (it.hasNext()) {
            final ForkJoinReadWriteLock lock = it.next();
            // Checks the live queue length, not the stored snapshot; a lock stays listed while its
            // queue is at or above the threshold.
            if (lock.queueLength() < contentionBackpressure)
                it.remove();
        }
    }

    /**
     * Holds no state of its own: every method acts on BlockableForkJoinTask.getCurrent(), so it
     * must be called from inside a running blockable fork/join task.
     */
    private final TaskAux myTaskAux = new TaskAux() {
        @Override
        public boolean reachedExecutionPoint(int label) {
            return BlockableForkJoinTask.getCurrent().reachedExecutionPoint(label);
        }

        @Override
        public void resetExecutionPoint(int label) {
            BlockableForkJoinTask.getCurrent().resetExecutionPoint(label);
        }

        @Override
        public int getExecutionPoint() {
            return BlockableForkJoinTask.getCurrent().getExecutionPoint();
        }

        @Override
        public void spinAwait(int iteration) {
            BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            // Example: iteration 0 with no parks gives 0 and no yield; after two parks it gives 0
            // + 2 + 5 = 7 ≥ 5, so it yields. Once a task has parked, every call yields.
            iteration += current.getParkCount() + (current.getParkCount() > 0 ? SPIN_CYCLES : 0);
            if (iteration >= SPIN_CYCLES)
                current.yield1();
        }

        @Override
        public long getSpinCycles() {
            // Spin cycles are reported as the park count of the current task.
            return BlockableForkJoinTask.getCurrent().getParkCount();
        }

        @Override
        public long getSpinTime() {
            BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            if (current.getParkCount() == 0)
                return 0L;
            // Time since the last park, read from the monitor's clock; 0 if the task never parked.
            return getMonitor().nanoTime() - current.getParkTimestamp();
        }
    };

    protected abstract class ForkJoinTaskExecutor<R, Txn> extends BlockableCountedCompleter<Void> implements TaskExecutor<R, Txn> {
        protected final Job<R, Txn> job;
        protected ConcurrentSchedulerTask<R, Txn> task;
        /**
         * The thread that last set up this executor's task; compute compares against it to decide
         * whether a fresh task is needed.
         */
        protected Thread thread;

        public ForkJoinTaskExecutor(Job<R, Txn> job) {
            this.job = job;
        }

        public ForkJoinTaskExecutor(ForkJoinTaskExecutor<R, Txn> other) {
            super(other);
            this.job = other.job;
            // Records the creating thread, so a child that runs on the same thread keeps the task
            // made in its constructor.
            this.thread = Thread.currentThread();
        }

        protected final ConcurrentSchedulerTask<R, Txn> newTask(ConcurrentSchedulerTask<R, Txn> oldTask) {
            ConcurrentSchedulerTask<R, Txn> newTask;
            // Preserves the kind of task: a join task yields a JoinTask, and the job is cast to
            // JoinJob for it.
            if (oldTask instanceof JoinTask)
                newTask = new JoinTask<>((JoinJob<R, Txn>) job, this);
            else
                newTask = new ConcurrentSchedulerTask<R, Txn>(job, this);
            return newTask;
        }

        @Override
        protected boolean exec() {
            try {
                return super.exec();
            } catch (Throwable t) {
                // Reports to the handler, then rethrows so the task still completes exceptionally.
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
                throw t;
            }
        }

        @Override
        public void compute() {
            final Thread currentThread = Thread.currentThread();
            if (thread != currentThread) {
                // On a thread change a new task bound to this executor replaces the old one,
                // keeping its join or plain kind.
                this.task = newTask(this.task);
                this.thread = currentThread;
                task.record(1, "ForkJoinTaskExecutor", "compute", "Started new task on thread %s", currentThread);
            }
        }

        @Override
        public void submitTasks(ConcurrentSchedulerTask<R, Txn> task, Collection<? extends OpDescriptor<R>> ods) {
            setTask(task);
            // The pending count is set before any child starts, so a child that finishes early
            // cannot bring the count to zero too soon. With an empty collection the count is 0 and
            // nothing is started.
            setPendingCount(ods.size());
            boolean fjThread = ForkJoinTask.inForkJoinPool();

            int count = 0;
            assert this.task == null || this.task == task;
            for (OpDescriptor<R> od : ods) {
                count++;
                ForkJoinTaskExecutor<R, Txn> exec = new NodeForkJoinTaskExecutor<R, Txn>(this, od);
                // Pool workers fork the child onto their own queue; other threads submit it to the
                // pool directly.
                if (fjThread) {
                    task.record(1, "ForkJoinScheduler", "submitTasks", "forking task %s od %s", exec, od);
                    exec.fork();
                } else {
                    task.record(1, "ForkJoinScheduler", "submitTasks", "submitting task %s od %s", exec, od);
                    fjPool.execute(exec);
                }
            }
            assert count == ods.size() : "count: " + count + " ods.size(): " + ods.size();
        }

        @Override
        public final TaskAux createTaskAux() {
            return myTaskAux;
        }

        protected void setTask(ConcurrentSchedulerTask<R, Txn> task) {
            assert this.task == null || this.task == task;
            this.task = task;
        }

        public ConcurrentSchedulerTask<R, Txn> getTask() {
            return task;
        }

        protected <Ref> void unlockParent(ConcurrentSchedulerTask<Ref, Txn> task, DbStore<Ref, Txn> store, Ref ref, LockMode lockMode) {
            // Unlocks through the given task's job.
            task.job.unlock(ref, lockMode);
        }

        protected void unlock(JoinTask<R, ?, Txn> task, DbStore store, Object ref, LockMode lockMode, boolean locked) {
            // A ref from this job's own store is unlocked through the job; a ref from another
            // store is unlocked there under this job's transaction.
            if (store == job.getStore())
                job.unlock((R) ref, lockMode);
            else
                store.unlock(ref, lockMode, job.txn);
        }

        @Override
        protected void onCompletion(boolean res) {
            // Reports the run count to the monitor before the superclass completion handling.
            monitor();
            super.onCompletion(res);
        }

        @Override
        protected void onException(Throwable t) {
            monitor();
            super.onException(t);
        }

        private void monitor() {
            if (monitor != null)
                monitor.doneTask(getRun());
        }

        @Override
        public void internalJoin() {
            // Blocks until completion. An interrupt is wrapped in RuntimeException, and a task
            // failure is rethrown as its original cause.
            try {
                get();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw Exceptions.rethrow(ex.getCause());
            }
        }

        @Override
        public boolean internalJoin(long timeout, TimeUnit unit) {
            try {
                get(timeout, unit);
                // Returns false on timeout instead of throwing.
                return true;
            } catch (TimeoutException ex) {
                return false;
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw Exceptions.rethrow(ex.getCause());
            }
        }
    }

    class InitialForkJoinTaskExecutor<R, Txn> extends ForkJoinTaskExecutor<R, Txn> implements TaskExecutor<R, Txn> {
        public InitialForkJoinTaskExecutor(Job<R, Txn> job) {
            super(job);
        }

        @Override
        public void run(ConcurrentSchedulerTask<R, Txn> task) {
            task.record(1, "InitialForkJoinTaskExecutor", "run", "%s", this);
            setTask(task);
        }

        @Override
        public void compute() {
            final Thread currentThread = Thread.currentThread();

            // The thread is set before job.run, so the base compute's thread check is not used
            // here; task stays null unless run is called during job.run.
            this.thread = currentThread;
            job.run();

            if (task != null)
                task.record(1, "InitialForkJoinTaskExecutor", "compute", "%s Started task on thread %s", this, currentThread);

            // Completes now if no child is pending; otherwise completion waits until the children
            // submitted through submitTasks finish.
            tryComplete();
        }

        @Override
        public void onCompletion(BlockableCountedCompleter<?> caller) {
            try {
                record(1, "ForkJoinTaskExecutor", "onCompletion", "Job %s, op: %s txn: %s done.", job, job.op, job.txn);
                // A failure in job.done goes to the uncaught-exception handler instead of escaping
                // the completion callback.
                job.done();
            } catch (Throwable t) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            }
        }

        @Override
        public boolean onExceptionalCompletion(Throwable t, BlockableCountedCompleter<?> caller) {
            record(1, "ForkJoinTaskExecutor", "onCompletion", "Job %s, op: %s txn: %s exception: %s", job, job.op, job.txn, t);
            // Marks the job failed with the throwable, reports it to the handler, and returns
            // false.
            job.setException(null, t);
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            return false;
        }
    }

    class NodeForkJoinTaskExecutor<R, Txn> extends ForkJoinTaskExecutor<R, Txn> implements TaskExecutor<R, Txn> {
        private final OpDescriptor<R> od;

        @Override
        public void run(ConcurrentSchedulerTask<R, Txn> task) {
            // Node executors are driven only by compute and never through run.
            throw new UnsupportedOperationException();
        }

        public NodeForkJoinTaskExecutor(ForkJoinTaskExecutor<R, Txn> other, OpDescriptor<R> od) {
            super(other);
            this.od = od;
            // Built from the parent's task kind; because the constructor recorded the creating
            // thread, compute on that same thread reuses this task.
            this.task = newTask(other.task);
        }

        @Override
        public void compute() {
            super.compute();
            task.record(1, "NodeForkJoinTaskExecutor", "compute", "%s od: %s", this, od);
            // Continues the operation on this descriptor, then tryComplete counts this child as
            // finished toward the parent.
            task.cont(od);
            tryComplete();
        }

        @Override
        protected void onParked(boolean yield) {
            super.onParked(yield);
            // After a park the scheduler checks whether this executor's lock has become heavily
            // queued.
            ForkJoinScheduler.this.onParked(this);
        }

        @Override
        public void clearEnqueued() {
            // Drops the contention entry before the superclass clears its own state.
            ForkJoinScheduler.this.clearEnqueued(this);
            super.clearEnqueued();
        }
    }

    protected void onParked(ForkJoinTaskExecutor<?, ?> exec) {
        if (contentionBackpressure <= 0)
            return;

        final ForkJoinReadWriteLock lock = exec.getLock();
        // Only lock mode 1 is tracked. Example: with a threshold of 8 and a queue of 12, 12 is
        // stored, and stage one of backpressure starts once any stored value exceeds 80.
        if (lock != null && exec.getLockMode() == 1) {
            final int queueLength = lock.queueLength();
            if (queueLength >= contentionBackpressure)
                highContentionLocks.put(lock, queueLength);
        }
    }

    protected void clearEnqueued(ForkJoinTaskExecutor<?, ?> exec) {
        if (contentionBackpressure > 0) {
            final ForkJoinReadWriteLock lock = exec.getLock();
            if (lock != null && exec.getLockMode() == 1 && highContentionLocks.containsKey(lock)) {
                // The entry is removed only once the live queue is below the threshold.
                if (lock.queueLength() < contentionBackpressure)
                    highContentionLocks.remove(lock);
            }
        }
    }
}
