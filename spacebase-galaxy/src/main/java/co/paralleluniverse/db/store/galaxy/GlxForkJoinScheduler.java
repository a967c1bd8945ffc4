/*
 * Runs database tree jobs on a fork-join pool and spreads their operation descriptors over Galaxy
 * cluster nodes. When an executor forked below a job's initial executor submits child descriptors,
 * the ones whose selected node is another node are grouped per node, serialized as job parts and
 * sent on the store's jobs topic; the rest are forked locally. A receiving node wraps each part in
 * a hidden local job and runs it. It replies on the sender's per-executor topic with a dec-counter
 * message when the part's parent lock counter reaches zero, and with a result message when the
 * part ends. The sending executor merges the results, gives back each part's share of the parent
 * lock counter once, and completes one pending count per remote descriptor.
 */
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance listens on one jobs topic named after its store, so schedulers for the same store
 * on different nodes can exchange job parts; the scheduler itself is the listener for incoming
 * parts.
 */
public class GlxForkJoinScheduler extends ForkJoinScheduler<GlxRef, GlxTxn> implements MessageListener {
    private static Logger LOG = LoggerFactory.getLogger(GlxForkJoinScheduler.class);
    /**
     * The store name is appended to this prefix to form the jobs topic, so parts reach only
     * schedulers whose store has the same name.
     */
    public static final String TOPIC_PREFIX = "co.paralleluniverse.spacebase.";
    /**
     * Replies (results and dec-counter messages) come back on a messenger topic, or, when true, to
     * a new store line that the splitting executor listens on.
     */
    static final boolean REPLY_VIA_STORE_ITEM = false;
    private final Grid grid;
    private final Store store;
    private final Messenger messenger;
    private final String jobsTopic;
    /**
     * This node's cluster id, compared with the selector's choice to tell local from remote
     * descriptors, and sent in each part as the reply address.
     */
    private final short glxNode;
    /**
     * May be null, in which case every descriptor maps to this node and nothing is distributed.
     */
    private final GlxNodeSelector selector;
    /**
     * Header bytes that open every reply sent to an executor's reply topic.
     */
    private static final byte MESSAGE_RESULT = 1, MESSAGE_DEC_COUNTER = 2;

    public GlxForkJoinScheduler(DbStore<GlxRef, GlxTxn> store, DbBuilder builder, Grid grid, GlxNodeSelector selector) {
        this(store, builder, grid, grid.messenger(), selector);
    }

    /**
     * Lets a messenger other than the grid's be supplied; the public constructor passes
     * grid.messenger().
     */
    GlxForkJoinScheduler(DbStore<GlxRef, GlxTxn> store, DbBuilder builder, Grid grid, Messenger messenger, GlxNodeSelector selector) {
        super(store, builder);
        this.grid = grid;
        // The Galaxy store comes from the grid; the DbStore argument goes to the superclass and
        // names the jobs topic.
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
        return new ThreadedBag();
    }

    @Override
    public GalaxyStore getStore() {
        return (GalaxyStore) super.getStore();
    }

    @Override
    protected TaskExecutor<GlxRef, GlxTxn> createInitialTaskExecutor(Job<GlxRef, GlxTxn> job) {
        if (job instanceof LocalJob)
            return new LocalInitialGlxForkJoinTaskExecutor((LocalJob) job);
        return new InitialGlxForkJoinTaskExecutor(job);
    }

    public short getGlxNode() {
        return glxNode;
    }

    @Override
    public void messageReceived(short fromNode, byte[] message) {
        // Read here, on the calling thread.
        final DistributedJobPartDescriptor dod = (DistributedJobPartDescriptor) Serialization.getInstance().read(message);
        if (Debug.isDebug())
            record(1, "GlxForkJoinScheduler", "messageReceived", "from %d: %s", fromNode, dod);
        // A non-positive parentCounter means the sender had no parent counter to share, and the
        // descriptors arrive without one.
        if (dod.parentCounter > 0) {
            // One counter is shared by all descriptors of the part, so with parentCounter 3 the
            // third decrement reaches 0 and triggers the dec-counter reply.
            AtomicInteger counter = new GlxAtomicCounter(dod.parentCounter);
            for (ConcurrentScheduler.OpDescriptor<GlxRef> od : dod.ods)
                od.setParentLockCounter(counter);
        }
        for (ConcurrentScheduler.OpDescriptor<GlxRef> od : dod.ods)
            assert od.lockMode != LockMode.O;

        final LocalJob job = new LocalJob(this, dod);
        record(1, "GlxForkJoinScheduler", "messageReceived", "starting local job %s", job);
        super.execute(job);
    }

    /**
     * Returns false when the op, or any op inside a composite op, is a collecting visit; such
     * descriptors are pinned to this node by submitTasksGlobal and shouldTurnOToS.
     */
    protected boolean isDistributableOp(Operation<?, ?> op) {
        // Collecting visits are not distributed.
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

    /**
     * Picks the node for a descriptor from its op and ref. A selector result of -1 is treated as
     * local by submitTasksGlobal and as no change by shouldTurnOToS.
     */
    protected short getGlxNode(OpDescriptor<GlxRef> od) {
        if (selector != null)
            return selector.selectNode(od.getOp(), od.ref);
        return glxNode;
    }

    /**
     * Makes the same choice from op and ref; the task argument takes no part in the selection.
     */
    protected short getGlxNode(ConcurrentSchedulerTask<GlxRef, GlxTxn> task, Operation<GlxRef, ?> op, GlxRef ref) {
        if (selector != null)
            return selector.selectNode(op, ref);
        return glxNode;
    }

    /**
     * The serialized unit sent to one remote node: every descriptor the executor routed there,
     * plus what the receiver needs to reply.
     */
    static class DistributedJobPartDescriptor implements Serializable {
        /**
         * Also carried in dec-counter messages, so both reply kinds can find the part on the
         * sender.
         */
        final byte index;
        final List<OpDescriptor<GlxRef>> ods;
        final short originatingGlxNode;
        /**
         * Number of the part's descriptors that count against the sender's parent lock counter, or
         * -1 when there is no counter.
         */
        final byte parentCounter;
        /**
         * Reply address on the originating node: a messenger topic, or a store line id when
         * replies go through the store.
         */
        final long topic;

        public DistributedJobPartDescriptor(byte index, List<OpDescriptor<GlxRef>> ods, byte parentCounter, short originatingGlxNode, long topic) {
            this.index = index;
            this.ods = ods;
            this.parentCounter = parentCounter;
            this.originatingGlxNode = originatingGlxNode;
            this.topic = topic;
        }

        @Override
        public String toString() {
            return "DistributedJobPartDescriptor{"
                    + "ods=" + ods
                    + ", originatingGlxNode=" + originatingGlxNode
                    + ", parentCounter=" + parentCounter
                    + ", topic=" + topic
                    + '}';
        }
    }

    /**
     * Per-executor bookkeeping for remote parts. It is created only when at least one descriptor
     * is sent away, and the reply handlers read it to merge results and release the parent lock.
     */
    private static class DodData {
        OpDescriptor<GlxRef> od;
        long topic;
        /**
         * The parent lock counter shared with the locally forked children; remote parts subtract
         * their shares from it.
         */
        AtomicInteger counter;
        /**
         * The parent ref and lock mode, and for a join the other side's, are kept so that
         * decrementMyLock can unlock once the counter reaches zero.
         */
        GlxRef ref;
        LockMode lockMode;
        OpDescriptor<?> otherOd;
        Object otherRef;
        LockMode otherLockMode;
        List<DistributedJobPartDescriptor> dods;
        /**
         * Starts at the number of parts sent; the reply listener is removed when it reaches zero.
         */
        AtomicInteger partsToAnswer;
        // indexes of the parts whose share of the parent lock counter is given back
        final Set<Byte> shareReturned = new HashSet<Byte>(); // guarded by dd
    }

    /**
     * Base executor that decides, on each submission, whether child descriptors may go to other
     * nodes, and handles the replies for those it sent. Its lock counters and parent-lock
     * decrements are adapted so that one counter's share can be released from another node.
     */
    abstract class GlxForkJoinTaskExecutor extends ForkJoinTaskExecutor<GlxRef, GlxTxn> implements TaskExecutor<GlxRef, GlxTxn>, MessageListener, CacheListener {
        /**
         * Stays null unless submitTasksGlobal sends parts; the reply handlers and returnShare
         * assume it is set.
         */
        private DodData dd;
        // Refs of updated elements this executor sent to another node.
        private Collection<GlxRef> migrated = Collections.newSetFromMap(new ConcurrentHashMap<GlxRef, Boolean>());

        public GlxForkJoinTaskExecutor(Job<GlxRef, GlxTxn> job) {
            super(job);
        }

        public GlxForkJoinTaskExecutor(GlxForkJoinTaskExecutor other) {
            super(other);
        }

        /**
         * True when this executor runs descriptors already placed on their node; its submissions
         * are then always forked locally and its lock counters are plain AtomicIntegers.
         */
        protected abstract boolean isAfterDist();

        @Override
        public boolean shouldTurnOToS(Operation<GlxRef, ?> op, GlxRef ref) {
            if (!isDistributableOp(op))
                return false;
            final short node = GlxForkJoinScheduler.this.getGlxNode(task, op, ref);
            return node >= 0 && node != glxNode;
        }

        @Override
        public void submitTasks(ConcurrentSchedulerTask<GlxRef, GlxTxn> task, Collection<? extends OpDescriptor<GlxRef>> ods) {
            setTask(task);
            setPendingCount(ods.size());
            assert this.task == null || this.task == task;

            if (!isAfterDist() && !(this instanceof InitialGlxForkJoinTaskExecutor) && !(job instanceof PropagateJob))
                submitTasksGlobal(task, ods);
            else
                submitTasksLocal(task, ods);
        }

        private void submitTasksLocal(ConcurrentSchedulerTask<GlxRef, GlxTxn> task, Collection<? extends OpDescriptor<GlxRef>> ods) {
            // Forking is used only from a fork-join worker thread; from any other thread the
            // executor is submitted to the pool.
            final boolean fjThread = ForkJoinUtil.inForkJoinPool();
            final boolean afterDist = isAfterDist();
            for (OpDescriptor<GlxRef> od : ods)
                forkLocal(od, fjThread, afterDist);
        }

        /**
         * Each descriptor gets its own NodeGlxForkJoinTaskExecutor, built from this one with a new
         * task derived from this executor's task.
         */
        void forkLocal(OpDescriptor<GlxRef> od, boolean fjThread, boolean afterDist) {
            GlxForkJoinTaskExecutor exec = new NodeGlxForkJoinTaskExecutor(this, od, afterDist);
            if (fjThread) {
                this.task.record(1, "GlxForkJoinTaskExecutor", "forkLocal", "forking task %s od %s", exec, od);
                exec.fork();
            } else {
                this.task.record(1, "GlxForkJoinTaskExecutor", "forkLocal", "submitting task %s od %s", exec, od);
                fjPool.execute(exec);
            }
        }

        private void submitTasksGlobal(ConcurrentSchedulerTask<GlxRef, GlxTxn> task, Collection<? extends OpDescriptor<GlxRef>> ods) {
            assert !(job instanceof PropagateJob);
            final boolean fjThread = ForkJoinUtil.inForkJoinPool();

            // Groups remote descriptors by target node; descriptors of non-distributable ops count
            // as belonging to this node.
            final TShortObjectHashMap<List<OpDescriptor<GlxRef>>> odmap = new TShortObjectHashMap<>(ods.size());
            for (OpDescriptor<GlxRef> od : ods) {
                final short node = isDistributableOp(od.getOp()) ? GlxForkJoinScheduler.this.getGlxNode(od) : glxNode;
                // A -1 node forks with afterDist false, so that child may still distribute its own
                // children; this node forks with afterDist true.
                if (node == -1 || node == glxNode)
                    forkLocal(od, fjThread, node >= 0);
                else
                    put(odmap, node, od);
            }

            if (!odmap.isEmpty()) {
                // Parent state is copied here because the replies are handled later on pool
                // threads, and the unlock in decrementMyLock works from these copies.
                dd = new DodData();
                assert task.getOd() != null;
                dd.od = task.getOd();
                dd.ref = task.getRef();
                dd.lockMode = task.getCurrentLockMode();
                if (task instanceof JoinTask) {
                    JoinTask jtask = (JoinTask) task;
                    dd.otherOd = jtask.getOd();
                    dd.otherRef = jtask.getOtherRef();
                    dd.otherLockMode = jtask.getOtherCurrentLockMode();
                }
                dd.dods = new ArrayList<>(odmap.size());
                dd.partsToAnswer = new AtomicInteger(odmap.size());
                if (REPLY_VIA_STORE_ITEM) {
                    // Replies are sent to this new line and reach its owner, this node.
                    try {
                        dd.topic = store.put(new byte[0], null);
                        store.setListener(dd.topic, this);
                    } catch (TimeoutException ex) {
                        throw new AssertionError(ex);
                    }
                } else {
                    // A fresh topic for each executor keeps the replies for different executors
                    // apart.
                    dd.topic = messenger.createTopic();
                    messenger.addMessageListener(dd.topic, this);
                }
                if (Debug.isDebug())
                    task.record(1, "GlxForkJoinTaskExecutor", "submitTasksGlobal", "Listening for results of %s on topic %d", job, dd.topic);

                int index = 0;
                final TShortObjectIterator<List<OpDescriptor<GlxRef>>> it = odmap.iterator();
                while (it.hasNext()) {
                    it.advance();

                    final short node = it.key();
                    final List<OpDescriptor<GlxRef>> nodeOds = it.value();

                    assert nodeOds.size() < 254;

                    // The counter is taken from the first part whose first descriptor has one;
                    // later parts reuse it.
                    if (dd.counter == null)
                        dd.counter = (AtomicInteger) nodeOds.get(0).getParentLockCounter();

                    // Each part's share is its descriptor count: three descriptors sent to one
                    // node give parentCounter 3, which that node rebuilds as its own counter. With
                    // no counter the share is -1.
                    final byte parentCounter = (byte) (dd.counter != null ? nodeOds.size() : -1);
                    // The counters are cleared before serializing so the local counter is not sent
                    // along; the receiver rebuilds one from parentCounter.
                    if (parentCounter > 0) {
                        for (OpDescriptor<GlxRef> od : nodeOds)
                            od.setParentLockCounter(null);
                    }

                    // Insert-update descriptors move their element to the target node: the store
                    // is told the element leaves this node, and the ref is kept in migrated. The
                    // receiving LocalJob reports the element entering when it is done.
                    for (OpDescriptor<GlxRef> od : nodeOds)
                        if (od.getOp().isInsert() && od.getOp().isUpdate()) {
                            GlxForkJoinScheduler.this.getStore().itemLeavingNode(od.ref);
                            migrated.add(od.ref);
                        }

                    // The index is echoed back in LocalResult.dodIndex so the result merges into
                    // the matching entry of dd.dods; it is the position in dd.dods.
                    // A reply to a store line needs no originating node (-1).
                    final DistributedJobPartDescriptor dod = new DistributedJobPartDescriptor((byte) index, nodeOds, parentCounter, REPLY_VIA_STORE_ITEM ? -1 : glxNode, dd.topic);
                    dd.dods.add(dod);
                    index++;
                    if (Debug.isDebug())
                        task.record(1, "GlxForkJoinTaskExecutor", "submitTasksGlobal", "Sending %s to %d", dod, node);
                    // Parts go to the target node's jobs topic, where the scheduler's
                    // messageReceived starts them.
                    messenger.send(node, jobsTopic, Serialization.getInstance().write(dod));
                }
            }
        }

        @Override
        public void messageReceived(short fromNode, byte[] message) {
            messageReceived(message);
        }

        @Override
        public void messageReceived(final byte[] message) {
            final byte header = message[0];
            switch (header) {
                case MESSAGE_RESULT:
                    // Offset 1 skips the header byte written by makeResultMessage.
                    final LocalResult res = (LocalResult) Serialization.getInstance().read(message, 1);
                    GlxForkJoinScheduler.this.execute(new BlockableRecursiveAction() {
                        @Override
                        protected void compute() {
                            try {
                                if (Debug.isDebug())
                                    GlxForkJoinScheduler.this.record(1, "GlxForkJoinTaskExecutor", "messageReceived", "MESSAGE_RESULT %s %s", dd.ref, res);
                                // A failed part sets the exception on the job instead of merging a
                                // result; either way its share and pending counts are still
                                // settled below.
                                if (res.exception != null)
                                    job.setException(task, res.exception);
                                else {
                                    final DistributedJobPartDescriptor dod = dd.dods.get(res.dodIndex);
                                    mergeResults(dod, res);
                                }
                                // the part has ended: its share goes back now if not yet, before the
                                // job may end (whose unlockAll releases the parent)
                                returnShare(dd.dods.get(res.dodIndex));
                                // The listener stays until every part has answered; each part's
                                // dec-counter message comes before its result.
                                if (dd.partsToAnswer.decrementAndGet() == 0) {
                                    if (REPLY_VIA_STORE_ITEM)
                                        store.setListener(dd.topic, null);
                                    else
                                        messenger.removeMessageListener(dd.topic, GlxForkJoinTaskExecutor.this);
                                }
                                // One tryComplete per descriptor in the part, matching what
                                // submitTasks added to the pending count for them.
                                for (int i = 0; i < res.numOds; i++)
                                    GlxForkJoinTaskExecutor.this.tryComplete();
                            } catch (Throwable t) {
                                // The failure is printed to stderr as well as rethrown to the
                                // pool.
                                t.printStackTrace(System.err);
                                throw t;
                            }
                        }
                    });
                    break;
                case MESSAGE_DEC_COUNTER:
                    // Dec-counter messages are exactly two bytes: the header and the part index.
                    assert message.length == 2;
                    final byte index = message[1];
                    GlxForkJoinScheduler.this.execute(new BlockableRecursiveAction() {
                        @Override
                        protected void compute() {
                            if (Debug.isDebug())
                                GlxForkJoinScheduler.this.record(1, "GlxForkJoinTaskExecutor", "messageReceived", "MESSAGE_DEC_COUNTER %s %s", dd.ref, index);
                            returnShare(dd.dods.get(index));
                        }
                    });
                    break;
                default:
                    // Unknown headers are logged and dropped, and no counter or pending count
                    // changes.
                    LOG.error("Unrecognized message header: {}", header);
            }
        }

        @Override
        public <Ref> Object makeLockCounter(Ref ref, LockMode lockMode, GlxTxn txn) {
            return isAfterDist() ? new AtomicInteger(0) : new GlxAtomicCounter(0);
        }

        @Override
        public <Ref> int addLockCounter(Object counter, Ref ref, LockMode lockMode, GlxTxn txn, int delta) {
            // Returns the counter's new value after adding delta.
            return ((AtomicInteger) counter).addAndGet(delta);
        }

        /**
         * A part's share of the parent lock counter is given back once, on whichever of its two
         * replies (dec-counter or result) is handled first; the other waits until it is back, so
         * that the result cannot end the job (whose unlockAll releases the parent) meanwhile.
         */
        private void returnShare(DistributedJobPartDescriptor dod) {
            // Locking on dd makes the check-and-add and the decrement one step, so a dec-counter
            // and a result handled concurrently for the same part subtract its share only once.
            synchronized (dd) {
                if (dod.parentCounter > 0 && dd.shareReturned.add(dod.index))
                    decrementMyLock(dod.parentCounter);
            }
        }

        private <R2> void decrementMyLock(int count) {
            if (Debug.isDebug())
                GlxForkJoinScheduler.this.record(1, "GlxForkJoinTaskExecutor", "decrementMyLock", "%s %s", this, count);
            final int c;

            // Each remote part subtracts its whole share at once. With a counter of 5, two
            // children forked locally and three sent to one node: the local children take it to 3,
            // the part's first reply gives back 3, and it reaches 0 here, which releases the parent
            // lock held on this node.
            if ((c = dd.counter.addAndGet(-count)) == 0) {
                GlxForkJoinScheduler.this.record(1, "GlxForkJoinTaskExecutor", "decrementMyLock", "Unlocking %s", dd.ref);
                // For a join, the parent lock is released on both stores, each with its own ref
                // and lock mode.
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
                if (od.getParentLockCounter() instanceof GlxAtomicCounter && job instanceof LocalJob)
                    sendDecCounterMessage();
                else
                    unlockParent(task, store, od.parentRef, lm);
            }
            assert c >= 0 : "op = " + od.getOp();
        }

        @Override
        public <R2> void decrementParentLock(JoinTask<GlxRef, R2, GlxTxn> task, OpDescriptor<GlxRef> od1, OpDescriptor<R2> od2, DbStore<GlxRef, GlxTxn> store) {
            final int c;
            if ((c = ((AtomicInteger) od1.getParentLockCounter()).decrementAndGet()) == 0) {
                if (od1.getParentLockCounter() instanceof GlxAtomicCounter && job instanceof LocalJob)
                    sendDecCounterMessage();
                else {
                    unlock(task, job.getStore(), od1.parentRef, od1.parentLockMode, od1.isLocked());
                    unlock(task, ((JoinJob) job).getOtherStore(), od2.parentRef, od2.parentLockMode, od2.isLocked());
                }
            }
            assert c >= 0;
        }

        /**
         * Reports that all of this part's descriptors have released the parent counter. A
         * TimeoutException is rethrown unchecked because the decrement methods calling this do not
         * declare it.
         */
        void sendDecCounterMessage() {
            final DistributedJobPartDescriptor dod = ((LocalJob) job).dod;
            // Layout is the header byte followed by the part's index, matching the length check on
            // the receiving side.
            final byte[] m = new byte[2];
            m[0] = MESSAGE_DEC_COUNTER;
            m[1] = dod.index;
            if (Debug.isDebug())
                task.record(1, "GlxForkJoinTaskExecutor", "decrementParentLock", "Sending dec count %d to node %d topic %d", dod.parentCounter, dod.originatingGlxNode, dod.topic);
            try {
                reply(dod, m);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }
        }

        // overriden to add support for blocking on an enqueued ref not on this node
        @Override
        public void wakeIfEnqueued() {
            // A GlxRef blocker is released directly in the Galaxy store, with the flag set when
            // getLockMode() is 1; any other blocker is handed to the superclass. An interruption
            // is turned into an AssertionError.
            try {
                Object enqueuedOn = getEnqueuedOn();
                if (enqueuedOn instanceof GlxRef) {
                    record("GlxForkJoinTaskExecutor", "wakeIfEnqueued", "Unlocking enqueued ref %s", enqueuedOn);
                    final GlxRef glxBlockedRef = (GlxRef) enqueuedOn;
                    glxBlockedRef.unlock(Grid.getInstance().store(), getLockMode() == 1, null);
                    clearEnqueued();
                } else
                    super.wakeIfEnqueued();
            } catch (InterruptedException e) {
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

        /**
         * Returns the live concurrent set, not a copy.
         */
        public Collection<GlxRef> getMigratedRefs() {
            return migrated;
        }
    }

    /**
     * Executor for a job started on this node. Its own submissions always stay local, so
     * distribution begins with the executors it forks.
     */
    class InitialGlxForkJoinTaskExecutor extends GlxForkJoinTaskExecutor implements TaskExecutor<GlxRef, GlxTxn> {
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
            // The task is not run here.
        }

        @Override
        public void compute() {
            final Thread currentThread = Thread.currentThread();
            this.thread = currentThread;
            job.run();
            if (task != null)
                task.record(1, "InitialGlxForkJoinTaskExecutor", "compute", "%s Started task on thread %s", this, currentThread);
            tryComplete();
        }

        @Override
        public void onCompletion(BlockableCountedCompleter<?> caller) {
            try {
                GlxForkJoinScheduler.this.record(1, "InitialGlxForkJoinTaskExecutor", "onCompletion", "Job %s, op: %s txn: %s done.", job, job.getOp(), job.getTxn());
                job.done();
            } catch (Throwable t) {
                GlxForkJoinScheduler.this.uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            }
        }

        @Override
        public boolean onExceptionalCompletion(Throwable t, BlockableCountedCompleter<?> caller) {
            GlxForkJoinScheduler.this.record(1, "InitialGlxForkJoinTaskExecutor", "onCompletion", "Job %s, op: %s txn: %s exception: %s", job, job.getOp(), job.getTxn(), t);
            job.setException(null, t);
            GlxForkJoinScheduler.this.uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            return false;
        }
    }

    /**
     * Hidden job that runs one received part on this node; only the scheduler is passed to the
     * superclass, and the descriptors come from the part.
     */
    private static class LocalJob extends ConcurrentScheduler.Job<GlxRef, GlxTxn> implements HiddenJob {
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

        /**
         * Sets the job and its transaction as current on the scheduler and store while each op's
         * init runs, and clears both afterwards even on failure. A UserException ends the job with
         * its cause and returns false; the boolean from init is only recorded.
         */
        protected boolean runOpInit(final ConcurrentSchedulerTask<GlxRef, GlxTxn> task) {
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

    /**
     * Initial executor for a received part. It runs after distribution, so all its descriptors are
     * forked on this node, and its completion sends the part's result back to the sender.
     */
    class LocalInitialGlxForkJoinTaskExecutor extends GlxForkJoinTaskExecutor implements TaskExecutor<GlxRef, GlxTxn> {
        public LocalInitialGlxForkJoinTaskExecutor(LocalJob localJob) {
            super(localJob);
            // Registering as the job's initial executor is what makes LocalJob.run1 submit through
            // this executor.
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
            // The task is not run here.
        }

        @Override
        public void compute() {
            final Thread currentThread = Thread.currentThread();
            this.thread = currentThread;
            job.run();
            if (task != null)
                task.record(1, "LocalInitialGlxForkJoinTaskExecutor", "compute", "%s Started task on thread %s", this, currentThread);

            // Every received od was pending before this tryComplete; forked ones may be done already.
            assert getPendingCount() <= getJob().dod.ods.size();
            tryComplete();
        }

        private AtomicBoolean completed = new AtomicBoolean();

        @Override
        public void onCompletion(BlockableCountedCompleter<?> caller) {
            try {
                job.done();
                final DistributedJobPartDescriptor dod = getJob().dod;

                final LocalResult res = new LocalResult(dod.index, dod.ods.size(), job.getException(), collectResults(dod, task));

                GlxForkJoinScheduler.this.record(1, "LocalInitialGlxForkJoinTaskExecutor", "onCompletion", "Job %s, dod: %s txn: %s done.", job, dod, job.getTxn());
                GlxForkJoinScheduler.this.record(1, "LocalInitialGlxForkJoinTaskExecutor", "onCompletion", "Sending result %s to node %d topic %d", res, dod.originatingGlxNode, dod.topic);
                reply(dod, makeResultMessage(res));
            } catch (Throwable t) {
                GlxForkJoinScheduler.this.uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            }
        }

        @Override
        public boolean onExceptionalCompletion(Throwable t, BlockableCountedCompleter<?> caller) {
            final DistributedJobPartDescriptor dod = getJob().dod;
            final LocalResult res = new LocalResult(dod.index, dod.ods.size(), t, collectResults(dod, task));

            GlxForkJoinScheduler.this.record(1, "LocalInitialGlxForkJoinTaskExecutor", "onCompletion", "Job %s, dod: %s txn: %s exception: %s", job, dod, job.getTxn(), t);

            GlxForkJoinScheduler.this.record(1, "LocalInitialGlxForkJoinTaskExecutor", "onExceptionalCompletion", "Sending result %s to node %d topic %d", res, dod.originatingGlxNode, dod.topic);
            try {
                reply(dod, makeResultMessage(res));
            } catch (TimeoutException e) {
                t.addSuppressed(e);
            }
            GlxForkJoinScheduler.this.uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            return false;
        }
    }

    /**
     * Takes the result from the op of the part's first descriptor only.
     */
    private Object collectResults(DistributedJobPartDescriptor dod, ConcurrentSchedulerTask<GlxRef, GlxTxn> task) {
        return dod.ods.get(0).getOp().getResult(task);
    }

    /**
     * Merges a remote result into the op of the first descriptor of the sender's own copy of the
     * part, kept in dd.dods.
     */
    private void mergeResults(DistributedJobPartDescriptor dod, LocalResult res) {
        dod.ods.get(0).getOp().mergeResult(res.result);
    }

    /**
     * Prepends MESSAGE_RESULT to the serialized result: a 40-byte body gives a 41-byte message,
     * read back from offset 1.
     */
    static byte[] makeResultMessage(LocalResult res) {
        final byte[] body = Serialization.getInstance().write(res);
        final byte[] message = new byte[body.length + 1];
        message[0] = MESSAGE_RESULT;
        System.arraycopy(body, 0, message, 1, body.length);
        return message;
    }

    /**
     * Sends a reply for a job part to the executor that sent it: on its topic at the originating
     * node, or to its store line.
     */
    private void reply(DistributedJobPartDescriptor dod, byte[] message) throws TimeoutException {
        if (REPLY_VIA_STORE_ITEM)
            store.send(dod.topic, message);
        else
            messenger.send(dod.originatingGlxNode, dod.topic, message);
    }

    /**
     * Reply for one finished part: dodIndex selects the part on the sender, numOds gives how many
     * pending counts to complete, and result is merged only when exception is null.
     */
    public static class LocalResult implements Serializable {
        final byte dodIndex;
        final int numOds;
        final Throwable exception;
        final Object result;

        public LocalResult(byte dodIndex, int numOds, Throwable t, Object result) {
            this.dodIndex = dodIndex;
            this.numOds = numOds;
            this.exception = t;
            this.result = result;
        }

        @Override
        public String toString() {
            return "LocalResult{"
                    + "numOds=" + numOds
                    + ", exception=" + exception
                    + ", result=" + result
                    + '}';
        }
    }

    /**
     * Runs one descriptor: compute continues the copied task from that descriptor and then
     * completes. Parking and clearing of enqueued blocking are also reported to the scheduler.
     */
    class NodeGlxForkJoinTaskExecutor extends GlxForkJoinTaskExecutor implements TaskExecutor<GlxRef, GlxTxn> {
        private final OpDescriptor<GlxRef> od;
        final boolean afterDist;

        public NodeGlxForkJoinTaskExecutor(GlxForkJoinTaskExecutor other, OpDescriptor<GlxRef> od, boolean afterDist) {
            super(other);
            this.afterDist = afterDist;
            this.od = od;
            // The task is derived from the parent executor's task here, which is why run is never
            // used.
            this.task = newTask(other.getTask());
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
            // this.task is set in the constructor.
            throw new UnsupportedOperationException();
        }

        @Override
        protected void onParked(boolean yield) {
            super.onParked(yield);
            GlxForkJoinScheduler.this.onParked(this);
        }

        // overriden to add support for blocking on an enqueued ref not on this node
        @Override
        public void clearEnqueued() {
            GlxForkJoinScheduler.this.clearEnqueued(this);
            super.clearEnqueued();
        }
    }

    /**
     * Marker subclass: the type alone tells decrementParentLock that a counter's release must be
     * reported to another node instead of unlocking here.
     */
    private static class GlxAtomicCounter extends AtomicInteger {
        public GlxAtomicCounter(int initialValue) {
            super(initialValue);
        }

        public GlxAtomicCounter() {
        }
    }

    /**
     * Appends to the list for the key, creating it on first use with room for five entries.
     */
    private static <E> void put(TShortObjectHashMap<List<E>> multimap, short key, E e) {
        List<E> list = multimap.get(key);
        if (list == null) {
            list = new ArrayList<>(5);
            multimap.put(key, list);
        }
        list.add(e);
    }
}
