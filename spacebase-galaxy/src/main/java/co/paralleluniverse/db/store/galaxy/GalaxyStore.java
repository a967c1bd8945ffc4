package co.paralleluniverse.db.store.galaxy;

import co.paralleluniverse.common.io.Persistable;
import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.common.monitoring.FlightRecorderMessage;
import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.concurrent.forkjoin.BlockableForkJoinTask;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinUtil;
import co.paralleluniverse.concurrent.forkjoin.UnparkRunnable;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.ConcurrentScheduler;
import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.IKnowWhatImDoing;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.galaxy.AbstractCacheListener;
import co.paralleluniverse.galaxy.Cache;
import co.paralleluniverse.galaxy.CacheListener;
import co.paralleluniverse.galaxy.Grid;
import co.paralleluniverse.galaxy.LineFunction;
import co.paralleluniverse.galaxy.Store;
import co.paralleluniverse.galaxy.StoreTransaction;
import co.paralleluniverse.galaxy.TimeoutException;
import co.paralleluniverse.galaxy.objects.DistributedReference;
import co.paralleluniverse.galaxy.objects.DistributedReferenceStore;
import co.paralleluniverse.spacebase.AbstractSpaceBaseBuilder;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GalaxyStore extends DbStore<GlxRef, GlxTxn> {
    static final Logger LOG = LoggerFactory.getLogger(GalaxyStore.class);
    /**
     * RECORDER is null outside debug mode, which turns every record overload into a no-op.
     */
    public static final FlightRecorder RECORDER = Debug.isDebug() ? Debug.getGlobalFlightRecorder() : null;
    private static final String GLX_ROOT_PREFIX = "co.paralleluniverse.store.";
    private String name;
    private final GlxNodeSelector selector;
    private long storeId;
    protected final Grid grid;
    final Store glx;
    private final DistributedReferenceStore<GlxRef, AbstractReferencedObject> drs;
    private volatile GlxRef root; // initialized by either loadFromGalaxy or the cache listener, if we get wrong results, add synchronization
    private final DistributedReferenceStore userDistributedStore;
    private final boolean optimistic;
    private final boolean wideLocks;
    private int M;
    private int dims;
    private boolean compressed;
    private boolean singlePrecision;
    private final List<MigrationListener> migrationListeners = new CopyOnWriteArrayList<MigrationListener>();
    /**
     * This keeps the cached root in step with the root line. Invalidation or eviction drops it, so
     * the next getRoot fetches it from the grid.
     */
    private final CacheListener myCacheListener = new AbstractCacheListener() {
        @Override
        public void invalidated(Cache cache, long id) {
            record("myCacheListener.invalidated", "setting root to null");
            root = null;
        }

        @Override
        public void received(Cache cache, long id, long version, ByteBuffer data) {
            myPersistable.read(data);
            record("myCacheListener.received", "root: %s", root);
        }

        @Override
        public void evicted(Cache cache, long id) {
            record("myCacheListener.evicted", "setting root to null");
            root = null;
        }
    };

    /**
     * Every ref created through this store carries the store's wideLocks setting.
     */
    static class GlxDistributedReferenceStore extends DistributedReferenceStore<GlxRef, AbstractReferencedObject> {
        private final boolean wideLocks;

        public GlxDistributedReferenceStore(Cache cache, boolean wideLocks) {
            super(cache);
            this.wideLocks = wideLocks;
        }

        @Override
        protected GlxRef createRef(long id, AbstractReferencedObject obj) {
            return new GlxRef(wideLocks, id, obj);
        }
    }

    public GalaxyStore(DbBuilder builder, GlxNodeSelector selector) {
        this.selector = selector;
        try {
            grid = Grid.getInstance();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        this.optimistic = builder.isOptimisticLocking();
        this.wideLocks = builder.isWideLocks();
        this.glx = grid.store();
        this.drs = new GlxDistributedReferenceStore(glx, wideLocks);
        this.userDistributedStore = new DistributedReferenceStore(glx);
        this.M = builder.getNodeWidth();
        // The builder must be an AbstractSpaceBaseBuilder, or this cast throws ClassCastException.
        AbstractSpaceBaseBuilder sbBuilder = (AbstractSpaceBaseBuilder) builder; // BAD
        this.dims = sbBuilder.getDimensions();
        this.compressed = sbBuilder.isCompressed();
        this.singlePrecision = sbBuilder.isSinglePrecision();
    }

    public GalaxyStore(DbBuilder builder) {
        this(builder, null);
    }

    public void setName(String name) {
        this.name = name;
        loadFromGalaxy();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Migration listeners only work locally
     */
    public void addMigrationListener(MigrationListener<?> listener) {
        migrationListeners.add(listener);
    }

    public void removeMigrationListener(MigrationListener<?> listener) {
        migrationListeners.remove(listener);
    }

    Store getGlxStore() {
        return glx;
    }

    /**
     * Sibling nodes never need locking with this store.
     */
    public boolean needToLockSiblings() {
        return false;
    }

    public boolean optimisticLockingPossible() {
        return optimistic;
    }

    DistributedReferenceStore getUserDistributedStore() {
        return userDistributedStore;
    }

    GlxRef getOrCreateRef(long lineId) {
        return drs.getOrCreateRef(lineId);
    }

    private void loadFromGalaxy() {
        // Retries until the root line is loaded or created. After a timeout or interrupt the
        // transaction is rolled back and aborted before a new one begins.
        for (;;) {
            StoreTransaction glxTxn = glx.beginTransaction();
            try {
                // storeId is derived from the name, so setName must run before getRoot, setRoot or
                // any cache listener event.
                storeId = glx.getRoot(GLX_ROOT_PREFIX + name, glxTxn);
                // Only one listener may be registered per root line, so setName must be called
                // once per store.
                assert glx.getListener(storeId) == null;
                // The listener is registered before reading so that later invalidations of the
                // root line clear the cached root.
                glx.setListener(storeId, myCacheListener);
                // The first store to create the root line writes its own parameters. Every later
                // store reads them, which runs the parameter check in myPersistable.read.
                if (glx.isRootCreated(storeId, glxTxn))
                    glx.set(storeId, myPersistable, glxTxn);
                else
                    glx.get(storeId, myPersistable);
                glx.commit(glxTxn);
                return;
            } catch (TimeoutException | InterruptedException ex) {
                System.err.println("TimeOut" + ex.getMessage());
                glx.rollback(glxTxn);
                try {
                    glx.abort(glxTxn);
                } catch (InterruptedException ex1) {
                    throw new RuntimeException(ex1);
                }
            }
        }
    }
    private final Persistable myPersistable = new Persistable() {

        @Override
        public int size() {
            // This is 8 bytes of root id plus six one-byte parameters. It must agree with write
            // and read, which use the same field order.
            return 8 + 6;
        }

        @Override
        public void write(ByteBuffer buffer) {
            // A missing root is written as id 0, the same value getId uses for a null ref.
            buffer.putLong(root != null ? root.getId() : 0);
            buffer.put((byte) dims);
            buffer.put((byte) M);
            buffer.put((byte) (compressed ? 1 : 0));
            buffer.put((byte) (singlePrecision ? 1 : 0));
            buffer.put((byte) (optimistic ? 1 : 0));
            buffer.put((byte) (wideLocks ? 1 : 0));
        }

        @Override
        public void read(ByteBuffer buffer) {
            // The buffer is consumed and the parameters are checked only while no root is cached.
            // A received line therefore changes nothing until invalidated or evicted has cleared
            // root.
            if (root == null) {
                long rootId = buffer.getLong();
                root = getOrCreateRef(rootId); // could be run out of a cache listener callback, so shouldn't send any request to the grid
                int _dims = buffer.get();
                int _M = buffer.get();
                boolean _compressed = buffer.get() != 0;
                boolean _singlePrecision = buffer.get() != 0;
                boolean _optimistic = buffer.get() != 0;
                boolean _wideLocks = buffer.get() != 0;

                // Any difference between the parameters stored in the grid and this instance's
                // builder settings is fatal. This can fire from loadFromGalaxy or from the cache
                // listener.
                if (_dims != dims || _M != M || _compressed != compressed || _singlePrecision != singlePrecision || _optimistic != optimistic || _wideLocks != wideLocks) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Distributed store has different parameters than this stores configuration. ");
                    sb.append("Distributed store:").append(" dimensions=").append(_dims).append(" nodeWidth=").append(_M).append(" compressed=").append(_compressed).append(" singlePrecision=").append(_singlePrecision).append(" optimistic=").append(_optimistic).append(" wideLocks=").append(_wideLocks);
                    sb.append(" Configuration:").append(" dimensions=").append(dims).append(" nodeWidth=").append(M).append(" compressed=").append(compressed).append(" singlePrecision=").append(singlePrecision).append(" optimistic=").append(optimistic).append(" wideLocks=").append(wideLocks);
                    String errorMessage = sb.toString();
                    LOG.error(errorMessage);
                    throw new RuntimeException(errorMessage);
                }
            }
        }
    };

    @Override
    public GlxRef getRoot() {
        // The volatile field is read once, so a concurrent invalidation cannot null it between the
        // check and the return.
        GlxRef r = root;
        if (r != null) {
            record("getRoot", "local root: %s", r);
            return r; // local cache can handle it
        }
        // RootPersistable reads only the root id. It skips the parameter check and leaves the
        // cached root field untouched, so this fetched root is not cached.
        RootPersistable rp = new RootPersistable();
        record("getRoot", "getting root");
        ListenableFuture<Persistable> f = glx.getAsync(storeId, rp);
        if (!f.isDone()) {
            BlockableForkJoinTask<?> current = BlockableForkJoinTask.getCurrent();
            // The unpark listener is attached before parking, so completion always wakes this
            // task. The loop re-checks isDone because park can return early.
            f.addListener(new UnparkRunnable(f, current, this), ForkJoinUtil.getPool());
            while (!f.isDone())
                current.park(this);
        }
        r = rp.getRoot();
        record("getRoot", "root: %s", r);
        return r;
    }

    @Override
    public void setRoot(GlxRef root) {
        // The field is set before writing because myPersistable.write serializes the current
        // root's id. A null transaction writes outside any grid transaction.
        this.root = root;
        record("setRoot", "root: %s", root);
        try {
            glx.set(storeId, myPersistable, null);
        } catch (TimeoutException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * This is used only to read the root id, so size and write are unsupported.
     */
    private class RootPersistable implements Persistable {

        private GlxRef root;

        public GlxRef getRoot() {
            return root;
        }

        @Override
        public int size() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void write(ByteBuffer buffer) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void read(ByteBuffer buffer) {
            long rootId = buffer.getLong();
            root = getOrCreateRef(rootId);
        }
    }

    /**
     * A ref is born bound to its object, so it is allocated once the object is there.
     */
    @Override
    protected GlxRef allocateReference(boolean data) {
        return null;
    }

    @Override
    protected void associateReference(GlxRef ref, AbstractReferencedObject<GlxRef> obj) {
        allocateReference(isData(obj), obj);
    }

    protected GlxRef allocateReference(boolean isData, AbstractReferencedObject obj) {
        try {
            // A null payload only allocates a line id. The line is released only after the ref and
            // the object point to each other.
            long id = glx.put((byte[]) null, null);
            GlxRef newRef = drs.newRef(id, obj);
            obj.setRef(newRef);
            glx.release(id);
            return newRef;
        } catch (TimeoutException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public AbstractReferencedObject<GlxRef> get(GlxRef ref, GlxTxn txn) {
        final AbstractReferencedObject<GlxRef> obj = ref.get(glx);
        assert obj == null || !obj.isDeleted();
        record(2, "get", "ref: %s - %s", ref, obj);
        return obj;
    }

    @Override
    public void remove(GlxRef ref, GlxTxn txn) {
        super.remove(ref, ref.get(glx));
        ref.remove(glx, txn);
    }

    @Override
    public boolean isData(GlxRef ref) {
        return isData(ref.get(glx));
    }

    @Override
    public long lock(GlxRef ref, LockMode lockMode, GlxTxn txn) {
        return lock(ref, -1, lockMode, txn);
    }

    @Override
    public long lock(GlxRef ref, int version, LockMode lockMode, GlxTxn txn) {
        // This guard avoids boxing version and building the message when nothing is recording.
        if (isRecording())
            record("lock", "ref: %s version: %s lockMode: %s txn: %s", ref, version, lockMode, txn);

        final ForkJoinReadWriteLock lock = (ForkJoinReadWriteLock) ref.lock;
        final BlockableForkJoinTask<?> current = BlockableForkJoinTask.getCurrent();
        // P keeps other writers out until it becomes X, so it is held exclusively too
        final boolean exclusive = lockMode != LockMode.S;
        // This is captured before locking, so a task re-locking a ref it already writes skips the
        // dirty check below.
        final boolean currentWriter = lock.isCurrentTaskWriter(current);

        // A transaction holding X that asks for S is a downgrade request, which is rejected. Use
        // downgrade instead.
        if (ref.isWriter(txn) && !exclusive)
            throw new UnsupportedOperationException("Lock downgrade is not supported");

        txn.attemptLock(ref, lockMode);

        current.setParkReason(lockMode);
        // A version of -1 means an unconditional lock. Otherwise the lock fails when the version
        // differs, and -1 is returned without recording the lock in txn.
        if (version == -1)
            ref.lock(glx, exclusive, txn);
        else {
            if (!ref.lock(glx, exclusive, version, txn))
                return -1;
        }
        // Returns the nanoseconds spent parked, or 0 if the task never parked. For example, a task
        // parked at 1,000 ns and resumed at 4,000 ns returns 3,000.
        long nanos = current.getParkTimestamp() != 0 ? System.nanoTime() - current.getParkTimestamp() : 0;

        txn.addLock(ref, lockMode);

        assert currentWriter || notDirtyOnLock(ref, lockMode, txn) : "dirty ref: " + ref + " - " + Arrays.toString(ref.get(glx).getTrace());

        return nanos;
    }

    @Override
    public boolean tryLock(GlxRef ref, LockMode lockMode, GlxTxn txn) {
        record("tryLock", "ref: %s lockMode: %s txn: %s", ref, lockMode, txn);
            
        if (ref.isWriter(txn) && lockMode == LockMode.S)
            throw new UnsupportedOperationException("Lock downgrade is not supported");

        boolean res = ref.tryLock(glx, lockMode != LockMode.S, txn);
        // The dirty check runs only when the lock was obtained, before it is recorded in txn.
        assert !res || notDirtyOnLock(ref, lockMode, txn) : "Ref " + ref + " is dirty";

        if (res)
            txn.addLock(ref, lockMode);

        if (isRecording())
            record("tryLock", "result: %s", res);
            
        return res;
    }

    /**
     * A ref whose object is not loaded locally counts as not dirty.
     */
    protected boolean notDirtyOnLock(GlxRef ref, LockMode lockMode, GlxTxn txn) {
        if (lockMode == LockMode.X) {
            final ForkJoinReadWriteLock lock = (ForkJoinReadWriteLock) ref.lock;
            if (lock.isCurrentTaskWriter())
                return true; // this is us re-locking, so ref dirty bit now represents its change
        } 
        AbstractReferencedObject obj = ref.get(glx);
        return ((obj == null) || (!obj.isDirty()));
    }

    @Override
    public void unlock(GlxRef ref, LockMode lockMode, GlxTxn txn) {
        record("unlock", "ref: %s lockMode: %s txn: %s", ref, lockMode, txn);
        // A null ref is tolerated so callers can unlock an optional parent without checking.
        if (ref == null)
            return;
        
        // The lock is removed from txn before the underlying lock is released.
        txn.removeLock(ref, lockMode);
        ref.unlock(glx, lockMode != LockMode.S, txn);
    }

    @Override
    public GlxRef getParent(GlxRef ref) throws IKnowWhatImDoing {
        return getParent1(ref.get(glx));
    }

    @Override
    public void setParent(GlxRef ref, GlxRef parentRef) {
        // The local object is updated first. An unpersisted ref has no grid line, so the local
        // change is enough. With no local object, only the grid line is updated.
        AbstractReferencedObject obj = ref.get();
        if (obj != null) {
            if (obj instanceof GlxRData)
            ((GlxRData) obj).setNodeNoLock(parentRef);
            else
                ((GlxArrayRNode) obj).setParentNoLock(parentRef);
            if (!ref.isPersisted())
                return;
        }
        try {
            glx.invoke(ref.getId(), new SetNode(getId(parentRef)));
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    static long getId(GlxRef ref) {
        return ref != null ? ref.getId() : 0;
    }

    @Override
    public boolean casParent(GlxRef ref, GlxRef oldParentRef, GlxRef newParentRef) {
        // Array nodes take the new parent unconditionally. Only data objects compare against the
        // old parent.
        AbstractReferencedObject obj = ref.get();
        boolean res = true;
        if (obj != null) {
            if (obj instanceof GlxRData)
                res = ((GlxRData) obj).casNodeNoLock(oldParentRef, newParentRef);
            else {
                ((GlxArrayRNode) obj).setParentNoLock(newParentRef);
                res = true;
            }
            if (!ref.isPersisted())
                return res;
        }
        if (res) {
            try {
                glx.invoke(ref.getId(), new CASNode(getId(oldParentRef), getId(newParentRef)));
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }
            return true;
        }
        return false;
    }

    /**
     * This never blocks. It returns null if the child has no parent or the parent cannot be locked
     * at once.
     */
    @Override
    public GlxRef lockParentIfNoCollision(AbstractReferencedObject child, LockMode lockMode, GlxTxn txn) {
        try {
            final GlxRef parentRef = getParent1(child);
            if (parentRef == null)
                return null;
            if (!tryLock(parentRef, lockMode, txn))
                return null;
            return parentRef;
        } catch (IKnowWhatImDoing ex) {
            throw new AssertionError();
        }
    }

    @Override
    public void downgrade(GlxRef ref, GlxTxn txn) {
        assert amHoldingX(ref, txn);

        ref.downgrade(txn);
    }

    @Override
    public Object makeLockCounter(GlxRef ref, LockMode lockMode, GlxTxn txn) {
        return new AtomicInteger();
    }

    @Override
    public int addLockCounter(Object counter, GlxRef ref, LockMode lockMode, GlxTxn txn, int v) {
        return ((AtomicInteger) counter).addAndGet(v);
    }

    @Override
    public int decLockCounter(Object counter, GlxRef ref, LockMode lockMode, GlxTxn txn) {
        return ((AtomicInteger) counter).decrementAndGet();
    }

    /**
     * Forgets the cached root; the lines stay in the grid.
     */
    @Override
    public void clear() {
        root = null;
    }

    @Override
    public int getVersion(GlxRef ref, GlxTxn txn) {
        return ref.getVersion(glx);
    }

    @Override
    public int getVersionLocked(GlxRef ref, GlxTxn txn) {
        return ref.getVersionLocked();
    }

    @Override
    public boolean amHoldingX(GlxRef ref, GlxTxn txn) {
        return ref.isWriter(txn);
    }

    @Override
    public GlxTxn newTransaction(Object job) {
        return new GlxTxn(job);
    }

    @Override
    public void closeTransaction(GlxTxn txn) {
        txn.close();
    }

    public <T> Data<GlxRef, T> allocateData(Object obj) {
        return allocateData(glx, obj);
    }

    static <T> Data<GlxRef, T> allocateData(Store glx, Object obj) {
        DistributedReference<T> dr;
        // An existing DistributedReference is wrapped as is, without allocating a new line.
        if (obj instanceof DistributedReference)
            dr = (DistributedReference<T>) obj;
        else {
            try {
                long id = glx.put((byte[]) null, null);
                dr = DistributedReferenceStore.<T>newRef(glx, id, obj);
            } catch (TimeoutException ex) {
                throw new RuntimeException(ex);
            }
        }
        return new GlxRData<GlxRef, T>(dr);
    }

    int getM() {
        return M;
    }

    int getDimensions() {
        return dims;
    }

    boolean isCompressed() {
        return compressed;
    }

    boolean isSinglePrecision() {
        return singlePrecision;
    }

    public <T> Node<GlxRef, T> allocateNode() {
        // The last argument is the double-precision flag, hence the negation.
        return compressed ? new GlxCompressedArrayRNode<>(dims, M, !singlePrecision) : new GlxArrayRNode<>(dims, M, !singlePrecision);
    }

    protected ConcurrentScheduler<GlxRef, GlxTxn> makeScheduler(DbBuilder builder) {
        // Only the fork/join scheduler is supported. Any other builder setting fails here.
        if (builder.isParallel())
            return new GlxForkJoinScheduler(this, builder, grid, selector);
        else
            throw new RuntimeException("GalaxyStore needs a parallel (fork/join) executor");
    }

    void itemLeavingNode(GlxRef ref) {
        record(1, "itemLeavingNode", "%s", ref);
        Data<GlxRef, ?> data = (Data<GlxRef, ?>) get(ref, null);
        // Listeners receive the user object, not the Data wrapper. The cast assumes the ref points
        // at a data line.
        Object obj = data.getForRead(this);
        for (MigrationListener l : migrationListeners)
            l.emigrating(obj);
        // read outside any lock, so no unlock would release the element's line
        ((GlxRData<?, ?>) data).releaseElem(glx);
    }

    void itemEnteringNode(GlxRef ref) {
        record(1, "itemEnteringNode", "%s", ref);
        Data<GlxRef, ?> data = (Data<GlxRef, ?>) get(ref, null);
        Object obj = data.getForRead(this);
        for (MigrationListener l : migrationListeners)
            l.immigrating(obj);
    }

    /*
     *   byte header:
     *      0 - 4  M - 1 (0 marks a data line)
     *      5 -    dim: 2 - 3
     *      6 -    single precision: 1 float, 0 double
     *      7-     compressed
     */
    static boolean HEADER_isData(byte header) {
        // M is stored as M - 1 in the low five bits, so all five bits clear marks a data line.
        // This is why HEADER_setM requires M > 1. Example: M = 16 is stored as 0x0f, and
        // HEADER_getM returns 1 + 15 = 16.
        return (header & 0x1f) == 0;
    }

    static byte HEADER_setData(byte header) {
        return (byte) (header & (~0x1f));
    }

    static int HEADER_getM(byte header) {
        return 1 + (header & 0x1f);
    }

    static byte HEADER_setM(byte header, int M) {
        assert M > 1 & M <= 32;
        // This only ORs bits in, so the low five bits must be clear beforehand. Example: M = 32 is
        // stored as 31 = 0x1f, and M = 8 as 0x07.
        return (byte) (header | (((byte) M - 1) & 0x1f));
    }

    static int HEADER_getDim(byte header) {
        // Bit 0x20 clear means 2 dimensions and set means 3. Example: header 0x27 is a
        // 3-dimensional node with M = 8.
        return 2 + (((header >>> 5) & 1));
    }

    static byte HEADER_setDim(byte header, int dim) {
        assert dim == 2 || dim == 3;
        assert (header & 0x20) == 0;
        return (byte) (header | ((dim - 2) << 5));
    }

    static boolean HEADER_isSinglePrecision(byte header) {
        return (header & 0x40) != 0;
    }

    static byte HEADER_setSinglePrecision(byte header, boolean value) {
        assert !HEADER_isSinglePrecision(header);
        // The setters can only set bits, never clear them, hence the assertion that the bit starts
        // clear.
        return (value ? ((byte) (header | 0x40)) : header);
    }

    static boolean HEADER_isCompressed(byte header) {
        return (header & 0x80) != 0;
    }

    static byte HEADER_setCompressed(byte header, boolean value) {
        assert !HEADER_isCompressed(header);
        return (value ? ((byte) (header | 0x80)) : header);
    }
    
    static boolean isRecording() {
        return RECORDER != null;
    }

    static void record(int level, String method, String format) {
        if (RECORDER != null)
            RECORDER.record(level, new FlightRecorderMessage("GalaxyStore", method, format, null));
    }

    static void record(int level, String method, String format, Object arg1) {
        if (RECORDER != null)
            RECORDER.record(level, new FlightRecorderMessage("GalaxyStore", method, format, new Object[]{arg1}));
    }

    static void record(int level, String method, String format, Object arg1, Object arg2) {
        if (RECORDER != null)
            RECORDER.record(level, new FlightRecorderMessage("GalaxyStore", method, format, new Object[]{arg1, arg2}));
    }

    static void record(int level, String method, String format, Object arg1, Object arg2, Object arg3) {
        if (RECORDER != null)
            RECORDER.record(level, new FlightRecorderMessage("GalaxyStore", method, format, new Object[]{arg1, arg2, arg3}));
    }

    static void record(int level, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4) {
        if (RECORDER != null)
            RECORDER.record(level, new FlightRecorderMessage("GalaxyStore", method, format, new Object[]{arg1, arg2, arg3, arg4}));
    }

    static void record(int level, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        if (RECORDER != null)
            RECORDER.record(level, new FlightRecorderMessage("GalaxyStore", method, format, new Object[]{arg1, arg2, arg3, arg4, arg5}));
    }

    static void record(int level, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
        if (RECORDER != null)
            RECORDER.record(level, new FlightRecorderMessage("GalaxyStore", method, format, new Object[]{arg1, arg2, arg3, arg4, arg5, arg6}));
    }

    static void record(String method, String format) {
        if (RECORDER != null)
            RECORDER.record(1, new FlightRecorderMessage("GalaxyStore", method, format, null));
    }

    static void record(String method, String format, Object arg1) {
        if (RECORDER != null)
            RECORDER.record(1, new FlightRecorderMessage("GalaxyStore", method, format, new Object[]{arg1}));
    }

    static void record(String method, String format, Object arg1, Object arg2) {
        if (RECORDER != null)
            RECORDER.record(1, new FlightRecorderMessage("GalaxyStore", method, format, new Object[]{arg1, arg2}));
    }

    static void record(String method, String format, Object arg1, Object arg2, Object arg3) {
        if (RECORDER != null)
            RECORDER.record(1, new FlightRecorderMessage("GalaxyStore", method, format, new Object[]{arg1, arg2, arg3}));
    }

    static void record(String method, String format, Object arg1, Object arg2, Object arg3, Object arg4) {
        if (RECORDER != null)
            RECORDER.record(1, new FlightRecorderMessage("GalaxyStore", method, format, new Object[]{arg1, arg2, arg3, arg4}));
    }

    static void record(String method, String format, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        if (RECORDER != null)
            RECORDER.record(1, new FlightRecorderMessage("GalaxyStore", method, format, new Object[]{arg1, arg2, arg3, arg4, arg5}));
    }

    static void record(String method, String format, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
        if (RECORDER != null)
            RECORDER.record(1, new FlightRecorderMessage("GalaxyStore", method, format, new Object[]{arg1, arg2, arg3, arg4, arg5, arg6}));
    }

    static class SetNode implements LineFunction<Void> {

        private final long newNodeId;

        public SetNode(long newNodeId) {
            this.newNodeId = newNodeId;
        }

        @Override
        public Void invoke(LineFunction.LineAccess lineAccess) {
            byte header = lineAccess.getForRead().get(0);
            // Data lines keep 8 bytes after the header byte, so their parent id sits at offset 9.
            // Node lines keep it right after the header, at offset 1.
            int parentOffset = HEADER_isData(header) ? GlxRData.PARENT_OFFSET : GlxArrayRNode.PARENT_OFFSET;
            lineAccess.getForWrite(-1).putLong(parentOffset, newNodeId);
            return null;
        }
    }

    static class CASNode implements LineFunction<Void> {

        private final long oldNodeId;
        private final long newNodeId;

        public CASNode(long oldNodeId, long newNodeId) {
            this.oldNodeId = oldNodeId;
            this.newNodeId = newNodeId;
        }

        @Override
        public Void invoke(LineFunction.LineAccess lineAccess) {
            ByteBuffer bb = lineAccess.getForRead();
            int parentOffset;
            byte header = bb.get(0);
            if (HEADER_isData(header)) {
                // Only data lines compare against the expected old id. Node lines are overwritten
                // without a check, matching the local behaviour of casParent. Both paths return
                // null, so the caller does not learn whether the comparison failed.
                long currentNodeId = bb.getLong(GlxRData.PARENT_OFFSET);
                if (currentNodeId != oldNodeId)
                    return null;
                parentOffset = GlxRData.PARENT_OFFSET;
            } else
                parentOffset = GlxArrayRNode.PARENT_OFFSET;

            lineAccess.getForWrite(-1).putLong(parentOffset, newNodeId);
            return null;
        }
    }
}
