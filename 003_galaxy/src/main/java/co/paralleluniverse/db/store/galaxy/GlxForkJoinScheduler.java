package co.paralleluniverse.db.store.galaxy;

import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.concurrent.forkjoin.BlockableCountedCompleter;
import co.paralleluniverse.concurrent.forkjoin.BlockableRecursiveAction;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinUtil;
import co.paralleluniverse.db.tree.ConcurrentScheduler;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.ForkJoinScheduler;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.ThreadedBag;
import co.paralleluniverse.db.tree.UserException;
import co.paralleluniverse.db.tree.Visit;
import co.paralleluniverse.galaxy.Cache;
import co.paralleluniverse.galaxy.CacheListener;
import co.paralleluniverse.galaxy.Grid;
import co.paralleluniverse.galaxy.MessageListener;
import co.paralleluniverse.galaxy.Messenger;
import co.paralleluniverse.galaxy.Store;
import co.paralleluniverse.galaxy.TimeoutException;
import co.paralleluniverse.io.serialization.Serialization;

import gnu.trove.iterator.TShortObjectIterator;
import gnu.trove.map.hash.TShortObjectHashMap;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlxForkJoinScheduler extends ForkJoinScheduler<GlxRef, GlxTxn> implements MessageListener {
    private static Logger LOG = LoggerFactory.getLogger(GlxForkJoinScheduler.class);
    public static final String TOPIC_PREFIX = "co.paralleluniverse.spacebase.";
    private final Grid grid;
    private final Store store;
    private final Messenger messenger;
    private final String jobsTopic;
    private final short glxNode;
    private final GlxNodeSelector selector;
    private static final byte MESSAGE_RESULT = 1;
    private static final byte MESSAGE_DEC_COUNTER = 2;

    public GlxForkJoinScheduler(DbStore<GlxRef, GlxTxn> store, DbBuilder builder, Grid grid, GlxNodeSelector selector) {
        this(store, builder, grid, grid.messenger(), selector);
    }

    GlxForkJoinScheduler(DbStore<GlxRef, GlxTxn> store, DbBuilder builder, Grid grid, Messenger messenger, GlxNodeSelector selector) {
        super(store, builder);
        this.grid = grid;
        this.store = grid.store();
        this.messenger = messenger;
        this.jobsTopic = TOPIC_PREFIX + store.getName();
        messenger.addMessageListener(jobsTopic, this);
        this.glxNode = grid.cluster().getMyNodeId();
        this.selector = selector;
    }

    @Override
    protected boolean isCompatibleJoinScheduler(Scheduler scheduler) {
        return scheduler instanceof GlxForkJoinScheduler;
    }

    @Override
    public Collection<Object> createCollection() {
        return (Collection) new ThreadedBag();
    }

    @Override
    public GalaxyStore getStore() {
        return (GalaxyStore) super.getStore();
    }

    @Override
    protected TaskExecutor<GlxRef, GlxTxn> createInitialTaskExecutor(Job<GlxRef, GlxTxn> job) {
        if (job instanceof LocalJob)
            return new LocalInitialGlxForkJoinTaskExecutor((LocalJob) job);
        else
            return new InitialGlxForkJoinTaskExecutor(job);
    }

    public short getGlxNode() {
        return glxNode;
    }

    @Override
    public void messageReceived(final short fromNode, final byte[] message) {
        final DistributedJobPartDescriptor dod = (DistributedJobPartDescriptor) Serialization.getInstance().read(message); // do this on the calling thread
        if (Debug.isDebug())
            record(1, "GlxForkJoinScheduler", "messageReceived", "from %d: %s", fromNode, dod);

        if (dod.parentCounter > 0) {
            final AtomicInteger counter = new GlxAtomicCounter(dod.parentCounter);
            for (ConcurrentScheduler.OpDescriptor<GlxRef> od : dod.ods)
                od.setParentLockCounter(counter);
        }

        for (ConcurrentScheduler.OpDescriptor<GlxRef> od : dod.ods)
                assert od.lockMode != LockMode.O;

        final LocalJob job = new LocalJob(this, dod);
        record(1, "GlxForkJoinScheduler", "messageReceived", "starting local job %s", job);
        super.execute(job);
    }

    protected boolean isDistributableOp(Operation<?, ?> op) {
        if (op instanceof Visit && ((Visit) op).isCollecting())
            return false;
        if (op instanceof Scheduler.CompositeOperation) {
            for (Operation<?, ?> o : ((Scheduler.CompositeOperation) op).getOps()) {
                if (o instanceof Visit && ((Visit) o).isCollecting())
                    return false;
            }
        }
        return true;
    }

    protected short getGlxNode(OpDescriptor<GlxRef> od) {
        if (selector != null)
            return selector.selectNode(od.getOp(), od.ref);
        else
            return glxNode;
    }

    protected short getGlxNode(ConcurrentSchedulerTask<GlxRef, GlxTxn> task, Operation<GlxRef, ?> op, GlxRef ref) {
        if (selector != null)
            return selector.selectNode(op, ref);
        else
            return glxNode;
    }

    private static class DodData {
        OpDescriptor<GlxRef> od;
        long topic;
        AtomicInteger counter;
        GlxRef ref;
        LockMode lockMode;
        OpDescriptor<?> otherOd;
        Object otherRef;
        LockMode otherLockMode;
        List<DistributedJobPartDescriptor> dods;
    }

    abstract class GlxForkJoinTaskExecutor extends ForkJoinScheduler.ForkJoinTaskExecutor implements TaskExecutor<GlxRef, GlxTxn>, CacheListener {
        private DodData dd;
        private Collection<GlxRef> migrated = Collections.newSetFromMap(new ConcurrentHashMap<GlxRef, Boolean>());

        public GlxForkJoinTaskExecutor(Job<GlxRef, GlxTxn> job) {
            super(GlxForkJoinScheduler.this, job);
        }

        public GlxForkJoinTaskExecutor(GlxForkJoinTaskExecutor other) {
            super(GlxForkJoinScheduler.this, other);
        }

        protected abstract boolean isAfterDist();

        @Override
        public boolean shouldTurnOToS(Operation<GlxRef, ?> op, GlxRef ref) {
            if (!isDistributableOp(op))
                return false;
            final short node = getGlxNode(task, op, ref);
            return node >= 0 && node != glxNode;
        }

        @Override
        public void submitTasks(ConcurrentSchedulerTask<GlxRef, GlxTxn> task, Collection<? extends OpDescriptor<GlxRef>> ods) {
            setTask(task);
            setPendingCount(ods.size());
            assert this.task == null || this.task == task;
            if (isAfterDist() || this instanceof InitialGlxForkJoinTaskExecutor || job instanceof PropagateJob)
                submitTasksLocal(task, ods);
            else
                submitTasksGlobal(task, ods);
        }

        private void submitTasksLocal(ConcurrentSchedulerTask<GlxRef, GlxTxn> task, Collection<? extends OpDescriptor<GlxRef>> ods) {
            final boolean fjThread = ForkJoinUtil.inForkJoinPool();
            final boolean afterDist = isAfterDist();
            for (OpDescriptor<GlxRef> _od : ods)
                forkLocal(_od, fjThread, afterDist);
        }

        void forkLocal(OpDescriptor<GlxRef> od, boolean fjThread, boolean afterDist) {
            final GlxForkJoinTaskExecutor exec = new NodeGlxForkJoinTaskExecutor(this, od, afterDist);
            if (fjThread) {
                this.task.record(1, "GlxForkJoinTaskExecutor", "forkLocal", "forking task %s od %s", exec, od);
                exec.fork();
            } else {
                this.task.record(1, "GlxForkJoinTaskExecutor", "forkLocal", "submitting task %s od %s", exec, od);
                fjPool.execute(exec);
            }
        }

        private void submitTasksGlobal(ConcurrentSchedulerTask<GlxRef, GlxTxn> task, Collection<? extends OpDescriptor<GlxRef>> ods) {
            assert this instanceof InitialGlxForkJoinTaskExecutor;
            assert !(job instanceof PropagateJob);
            final boolean fjThread = ForkJoinUtil.inForkJoinPool();
            final TShortObjectHashMap<List<OpDescriptor<GlxRef>>> odmap = new TShortObjectHashMap<>(ods.size());
            for (OpDescriptor<GlxRef> _od : ods) {
                final short node = isDistributableOp(_od.getOp())? getGlxNode(_od) : glxNode;
                if (node == -1 || node == glxNode) // local
                    forkLocal(_od, fjThread, node >= 0);
                else
                    put(odmap, node, _od);
            }

            if (!odmap.isEmpty()) {
                dd = new DodData();
                assert task.getOd() != null;
                dd.od = task.getOd();
                dd.ref = (GlxRef) task.getRef();
                dd.lockMode = task.getCurrentLockMode();
                if (task instanceof JoinTask) {
                    final JoinTask jtask = (JoinTask) task;
                    dd.otherOd = jtask.getOd();
                    dd.otherRef = jtask.getOtherRef();
                    dd.otherLockMode = jtask.getOtherCurrentLockMode();
                }
                dd.dods = new ArrayList<>(odmap.size());
                try {
                    dd.topic = store.put(new byte[0], null);
                    store.setListener(dd.topic, this);
                } catch (TimeoutException ex) {
                    throw new AssertionError(ex);
                }
                if (Debug.isDebug())
                    task.record(1, "GlxForkJoinTaskExecutor", "submitTasksGlobal", "Listening for results of %s on item %d", job, dd.topic);

                int index = 0;
                for (TShortObjectIterator<List<OpDescriptor<GlxRef>>> it = odmap.iterator(); it.hasNext();) {
                    it.advance();
                    final short node = it.key();
                    final List<OpDescriptor<GlxRef>> nodeOds = it.value();
                    assert nodeOds.size() < 254;
                    if (dd.counter == null)
                        dd.counter = (AtomicInteger) nodeOds.get(0).getParentLockCounter();
                    final byte parentCounter = (byte) (dd.counter != null ? nodeOds.size() : -1);
                    if (parentCounter > 0) {
                        for (OpDescriptor<GlxRef> _od : nodeOds)
                            _od.setParentLockCounter(null);
                    }
                    for (OpDescriptor<GlxRef> _od : nodeOds) {
                        if (_od.getOp().isInsert() && _od.getOp().isUpdate()) {
                            GlxForkJoinScheduler.this.getStore().itemLeavingNode(_od.ref);
                            migrated.add(_od.ref);
                        }
                    }

                    final DistributedJobPartDescriptor dod = new DistributedJobPartDescriptor((byte) index, nodeOds, parentCounter, dd.topic);
                    dd.dods.add(dod);
                    index++;

                    if (Debug.isDebug())
                        task.record(1, "GlxForkJoinTaskExecutor", "submitTasksGlobal", "Sending %s to %d", dod, node);
                    messenger.send(node, jobsTopic, Serialization.getInstance().write(dod));
                }
            }
        }

        @Override
        public void messageReceived(final byte[] message) {
            final byte header = message[0];
            switch (header) {
                case MESSAGE_RESULT:
                    final LocalResult res = (LocalResult) Serialization.getInstance().read(message, 1);
                    execute(new BlockableRecursiveAction() {
                        @Override
                        protected void compute() {
                            try {
                                if (Debug.isDebug())
                                    GlxForkJoinScheduler.this.record(1, "GlxForkJoinTaskExecutor", "messageReceived", "MESSAGE_RESULT %s %s", dd.ref, res);
                                if (res.exception != null) {
                                    job.setException(task, res.exception);
                                } else {
                                    final DistributedJobPartDescriptor dod = dd.dods.get(res.dodIndex);
                                    mergeResults(dod, res);
                                }
                                store.setListener(dd.topic, null);

                                for (int i = 0; i < res.numOds; i++)
                                    tryComplete();
                            } catch (Throwable t) {
                                t.printStackTrace(System.err);
                                throw t;
                            }
                        }
                    });
                    break;
                case MESSAGE_DEC_COUNTER:
                    assert message.length == 2;
                    final byte count = message[1];
                    execute(new BlockableRecursiveAction() {
                        @Override
                        protected void compute() {
                            if (Debug.isDebug())
                                GlxForkJoinScheduler.this.record(1, "GlxForkJoinTaskExecutor", "messageReceived", "MESSAGE_DEC_COUNTER %s %s", dd.ref, count);
                            decrementMyLock(count);
                        }
                    });
                    break;
                default:
                    LOG.error("Unrecognized message header: {}", header);
            }
        }

        @Override
        public <Ref> Object makeLockCounter(Ref ref, LockMode lockMode, GlxTxn txn) {
            return isAfterDist() ? new AtomicInteger(0) : new GlxAtomicCounter(0);
        }

        @Override
        public <Ref> int addLockCounter(Object counter, Ref ref, LockMode lockMode, GlxTxn txn, int delta) {
            return ((AtomicInteger) counter).addAndGet(delta);
        }

        private <R2> void decrementMyLock(int count) {
            if (Debug.isDebug())
                GlxForkJoinScheduler.this.record(1, "GlxForkJoinTaskExecutor", "decrementMyLock", "%s %s", this, count);
            final int c;
            if ((c = dd.counter.addAndGet(-count)) == 0) {
                GlxForkJoinScheduler.this.record(1, "GlxForkJoinTaskExecutor", "decrementMyLock", "Unlocking %s", dd.ref);

                if (task instanceof JoinTask) {
                    final JoinTask<GlxRef, R2, GlxTxn> jtask = (JoinTask<GlxRef, R2, GlxTxn>) task;
                    unlock(jtask, job.getStore(), dd.ref, dd.lockMode, dd.od.isData());
                    unlock(jtask, ((JoinJob) job).getOtherStore(), dd.otherRef, dd.otherLockMode, dd.otherOd.isData());
                } else
                    unlockParent(task, job.getStore(), dd.ref, dd.lockMode);
            }
            assert c >= 0;
        }

        @Override
        public <Ref> void decrementParentLock(ConcurrentSchedulerTask<Ref, GlxTxn> task, OpDescriptor<Ref> od, DbStore<Ref, GlxTxn> store) {
            final LockMode lm = od.parentLockMode;
            final int c;
            if ((c = ((AtomicInteger) od.getParentLockCounter()).decrementAndGet()) == 0) {
                if (od.getParentLockCounter() instanceof GlxAtomicCounter && job instanceof LocalJob) { // the parent lock is held by the node that sent this job part
                    sendDecCounterMessage();
                } else {
                    unlockParent(task, store, od.parentRef, lm);
                }
            }
            assert c >= 0 : "op = " + od.getOp();
        }

        @Override
        public <R2> void decrementParentLock(JoinTask<GlxRef, R2, GlxTxn> task, OpDescriptor<GlxRef> od1, OpDescriptor<R2> od2, DbStore<GlxRef, GlxTxn> store) {
            final int c;
            if ((c = ((AtomicInteger) od1.getParentLockCounter()).decrementAndGet()) == 0) {
                if (od1.getParentLockCounter() instanceof GlxAtomicCounter && job instanceof LocalJob) { // the parent lock is held by the node that sent this job part
                    sendDecCounterMessage();
                } else {
                    unlock(task, job.getStore(), od1.parentRef, od1.parentLockMode, od1.isLocked());
                    unlock(task, ((JoinJob) job).getOtherStore(), od2.parentRef, od2.parentLockMode, od2.isLocked());
                }
            }
            assert c >= 0;
        }

        void sendDecCounterMessage() {
            try {
                final DistributedJobPartDescriptor dod = ((LocalJob) job).dod;
                final byte[] m = new byte[2];
                m[0] = MESSAGE_DEC_COUNTER;
                m[1] = dod.parentCounter;
                if (Debug.isDebug())
                    task.record(1, "GlxForkJoinTaskExecutor", "decrementParentLock", "Sending dec count %d to item %d", dod.parentCounter, dod.topic);
                store.send(dod.topic, m);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void wakeIfEnqueued() {
            try {
                final Object enqueuedOn = getEnqueuedOn();
                if (enqueuedOn instanceof GlxRef) {
                    record("GlxForkJoinTaskExecutor", "wakeIfEnqueued", "Unlocking enqueued ref %s", enqueuedOn);
                    final GlxRef glxBlockedRef = ((GlxRef) enqueuedOn);
                        glxBlockedRef.unlock(Grid.getInstance().store(), getLockMode() == 1, null);
                    clearEnqueued();
                } else
                    super.wakeIfEnqueued();
            } catch (InterruptedException ex) {
                throw new AssertionError();
            }
        }

        @Override
        public void invalidated(Cache cache, long id) {
        }

        @Override
        public void received(Cache cache, long id, long version, ByteBuffer data) {
        }

        @Override
        public void evicted(Cache cache, long id) {
        }

        @Override
        public void killed(Cache cache, long id) {
        }

        public Collection<GlxRef> getMigratedRefs() {
            return migrated;
        }
    }

    class InitialGlxForkJoinTaskExecutor extends GlxForkJoinTaskExecutor {

        public InitialGlxForkJoinTaskExecutor(Job<GlxRef, GlxTxn> job) {
            super(job);
        }

        @Override
        protected boolean isAfterDist() {
            return false;
        }

        @Override
        public void run(ConcurrentSchedulerTask<GlxRef, GlxTxn> task) {
            task.record(1, "InitialGlxForkJoinTaskExecutor", "run", "%s", this);
            setTask(task);
            // we don't run the task here
        }

        @Override
        public void compute() {
            final Thread currentThread = Thread.currentThread();
            this.thread = currentThread;
            job.run();
            if (task != null) {
                task.record(1, "InitialGlxForkJoinTaskExecutor", "compute", "%s Started task on thread %s", this, currentThread);
            }
            tryComplete();
        }

        @Override
        public void onCompletion(BlockableCountedCompleter<?> caller) {
            try {
                GlxForkJoinScheduler.this.record(1, "InitialGlxForkJoinTaskExecutor", "onCompletion", "Job %s, op: %s txn: %s done.", job, job.getOp(), job.getTxn());
                job.done();
            } catch (Throwable t) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            }
        }

        @Override
        public boolean onExceptionalCompletion(Throwable ex, BlockableCountedCompleter<?> caller) {
            GlxForkJoinScheduler.this.record(1, "InitialGlxForkJoinTaskExecutor", "onCompletion", "Job %s, op: %s txn: %s exception: %s", job, job.getOp(), job.getTxn(), ex);
            job.setException(null, ex);
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), ex);
            return false;
        }
    }

    private static class LocalJob extends Job<GlxRef, GlxTxn> implements HiddenJob {
        private final DistributedJobPartDescriptor dod;

        public LocalJob(ConcurrentScheduler<GlxRef, GlxTxn> scheduler, DistributedJobPartDescriptor dod) {
            super(null, scheduler, null, null, null);
            this.dod = dod;
        }

        @Override
        public GalaxyStore getStore() {
            return (GalaxyStore) super.getStore();
        }

        @Override
        protected void run1() {
            final ConcurrentSchedulerTask<GlxRef, GlxTxn> task = createTask();
            if (!runOpInit(task))
                return;
            task.record(1, "GlxForkJoinScheduler.LocalJob", "run", "starting descend %s op: %s, txn: %s", this, dod, getTxn());
            getInitialExecutor().submitTasks(task, dod.ods);
            run(task);
        }

        protected boolean runOpInit(ConcurrentSchedulerTask<GlxRef, GlxTxn> task) {
            getScheduler().setCurrentTransaction(this);
            getStore().setCurrentTransaction(getTxn());
            try {
                try {
                    for (OpDescriptor<GlxRef> od : dod.ods) {
                        final boolean res = od.getOp().init(task);
                        task.record(1, "ConcurrentScheduler.Job", "runOpInit", "init op %s returned %s", od.getOp(), res);
                    }
                    return true;
                } catch (UserException e) {
                    setException(task, e.getCause());
                    done();
                    return false;
                }
            } finally {
                getScheduler().setCurrentTransaction(null);
                getStore().setCurrentTransaction(null);
            }
        }

        @Override
        protected ConcurrentSchedulerTask<GlxRef, GlxTxn> createTask() {
            return super.createTask();
        }

        @Override
        public void done() {
            for (OpDescriptor<GlxRef> od : dod.ods) {
                assert od.lockMode != LockMode.O;

                if (od.getOp().isInsert() && od.getOp().isUpdate())
                    getStore().itemEnteringNode(od.ref);
            }
            super.done();
        }
    }

    class LocalInitialGlxForkJoinTaskExecutor extends GlxForkJoinTaskExecutor {

        public LocalInitialGlxForkJoinTaskExecutor(LocalJob localJob) {
            super(localJob);
            job.setInitialExecutor(this);
        }

        private LocalJob getJob() {
            return (LocalJob) job;
        }

        @Override
        protected boolean isAfterDist() {
            return true;
        }

        @Override
        public void run(ConcurrentSchedulerTask<GlxRef, GlxTxn> task) {
            task.record(1, "LocalInitialGlxForkJoinTaskExecutor", "run", "%s", this);
            setTask(task);
            // we don't run the task here
        }

        @Override
        public void compute() {
            final Thread currentThread = Thread.currentThread();
            this.thread = currentThread;
            job.run();
            if (task != null) {
                task.record(1, "LocalInitialGlxForkJoinTaskExecutor", "compute", "%s Started task on thread %s", this, currentThread);
            }
            assert getPendingCount() == getJob().dod.ods.size();
            tryComplete();
        }

        @Override
        public void onCompletion(BlockableCountedCompleter<?> caller) {
            try {
                job.done();
                final DistributedJobPartDescriptor dod = getJob().dod;
                final LocalResult res = new LocalResult(dod.index, dod.ods.size(), job.getException(), collectResults(dod, task));
                GlxForkJoinScheduler.this.record(1, "LocalInitialGlxForkJoinTaskExecutor", "onCompletion", "Job %s, dod: %s txn: %s done.", job, dod, job.getTxn());
                GlxForkJoinScheduler.this.record(1, "LocalInitialGlxForkJoinTaskExecutor", "onCompletion", "Sending result %s to topic %d", res, dod.topic);
                store.send(dod.topic, makeResultMessage(res));
            } catch (Throwable t) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            }
        }

        @Override
        public boolean onExceptionalCompletion(Throwable ex, BlockableCountedCompleter<?> caller) {
            try {
                final DistributedJobPartDescriptor dod = getJob().dod;
                final LocalResult res = new LocalResult(dod.index, dod.ods.size(), ex, collectResults(dod, task));
                GlxForkJoinScheduler.this.record(1, "LocalInitialGlxForkJoinTaskExecutor", "onCompletion", "Job %s, dod: %s txn: %s exception: %s", job, dod, job.getTxn(), ex);
                GlxForkJoinScheduler.this.record(1, "LocalInitialGlxForkJoinTaskExecutor", "onExceptionalCompletion", "Sending result %s to topic %d", res, dod.topic);
                store.send(dod.topic, makeResultMessage(res));
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), ex);
            } catch (TimeoutException e) {
                ex.addSuppressed(e);
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), ex);
            }
            return false;
        }
    }

    private Object collectResults(DistributedJobPartDescriptor dod, ConcurrentSchedulerTask<GlxRef, GlxTxn> task) {
        return dod.ods.get(0).getOp().getResult(task);
    }

    private void mergeResults(DistributedJobPartDescriptor dod, LocalResult res) {
        dod.ods.get(0).getOp().mergeResult(res.result);
    }
    
    static byte[] makeResultMessage(LocalResult res) {
        final byte[] body = Serialization.getInstance().write(res);
        final byte[] message = new byte[body.length + 1];
        message[0] = MESSAGE_RESULT;
        System.arraycopy(body, 0, message, 1, body.length);
        return message;
    }

    class NodeGlxForkJoinTaskExecutor extends GlxForkJoinTaskExecutor {

        private final OpDescriptor<GlxRef> od;
        final boolean afterDist;

        public NodeGlxForkJoinTaskExecutor(GlxForkJoinTaskExecutor other, OpDescriptor<GlxRef> od, boolean afterDist) {
            super(other);
            this.afterDist = afterDist;
            this.od = od;
            this.task = newTask(other.getTask() instanceof JoinTask);
        }

        @Override
        protected boolean isAfterDist() {
            return afterDist;
        }

        @Override
        public void compute() {
            super.compute();
            task.record(1, "NodeGlxForkJoinTaskExecutor", "compute", "%s od: %s", this, od);
            task.cont(od);
            tryComplete();
        }

        @Override
        public void run(ConcurrentSchedulerTask<GlxRef, GlxTxn> task) {
            throw new UnsupportedOperationException(); // this.task is set in the constructor
        }

        @Override
        protected void onParked(boolean yield) {
            super.onParked(yield);
            GlxForkJoinScheduler.this.onParked(this);
        }

        @Override
        public void clearEnqueued() {
            GlxForkJoinScheduler.this.clearEnqueued(this);
            super.clearEnqueued();
        }
    }

    static class DistributedJobPartDescriptor implements Serializable {
        final byte index;
        final List<OpDescriptor<GlxRef>> ods;
        final byte parentCounter;
        final long topic;

        public DistributedJobPartDescriptor(byte index, List<OpDescriptor<GlxRef>> ods, byte parentCounter, long topic) {
            this.index = index;
            this.ods = ods;
            this.parentCounter = parentCounter;
            this.topic = topic;
        }

        @Override
        public String toString() {
            return "DistributedJobPartDescriptor{" + "ods=" + ods + ", parentCounter=" + parentCounter + ", topic=" + topic + '}';
        }
    }

    public static class LocalResult implements Serializable {
        final byte dodIndex;
        final int numOds;
        final Throwable exception;
        final Object result;

        public LocalResult(byte dodIndex, int numOds, Throwable exception, Object result) {
            this.dodIndex = dodIndex;
            this.numOds = numOds;
            this.exception = exception;
            this.result = result;
        }

        @Override
        public String toString() {
            return "LocalResult{" + "numOds=" + numOds + ", exception=" + exception + ", result=" + result + '}';
        }
    }

    private static class GlxAtomicCounter extends AtomicInteger {
        public GlxAtomicCounter(int initialValue) {
            super(initialValue);
        }

        public GlxAtomicCounter() {
        }
    }

    private static <E> void put(TShortObjectHashMap<List<E>> multimap, short key, E e) {
        List<E> list = multimap.get(key);
        if (list == null) {
            list = new ArrayList<>(5);
            multimap.put(key, list);
        }
        list.add(e);
    }
}
