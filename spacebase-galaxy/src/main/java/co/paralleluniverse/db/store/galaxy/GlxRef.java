/*
 * Wraps one Galaxy cache line holding a tree node or data wrapper, and joins a local fork-join
 * read/write lock with Galaxy pinning. lock and tryLock take the local lock first, then pin or
 * fetch the line shared or owned. lock parks the current fork-join task until the async fetch
 * completes. unlock writes the object back under a write lock, releases the line when the writer
 * or the last reader leaves, and drops the local lock last, so lock and unlock must be paired with
 * the same exclusive flag. The cache callbacks rebuild the local object from the line's header
 * byte and keep the cached version current, with -1 meaning unknown.
 */
package co.paralleluniverse.db.store.galaxy;

import static co.paralleluniverse.db.store.galaxy.GalaxyStore.LOG;
import static co.paralleluniverse.db.store.galaxy.GalaxyStore.isRecording;
import static co.paralleluniverse.db.store.galaxy.GalaxyStore.record;

import co.paralleluniverse.common.io.Persistable;
import co.paralleluniverse.common.monitoring.RecordingDouble;
import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.concurrent.forkjoin.BlockableForkJoinTask;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinUtil;
import co.paralleluniverse.concurrent.forkjoin.UnparkRunnable;
import co.paralleluniverse.concurrent.forkjoin.WideForkJoinReadWriteLock;
import co.paralleluniverse.concurrent.locks.RWLock;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.galaxy.Cache;
import co.paralleluniverse.galaxy.CacheListener;
import co.paralleluniverse.galaxy.Grid;
import co.paralleluniverse.galaxy.ItemState;
import co.paralleluniverse.galaxy.RefNotFoundException;
import co.paralleluniverse.galaxy.Store;
import co.paralleluniverse.galaxy.TimeoutException;
import co.paralleluniverse.galaxy.objects.DistributedReference;
import co.paralleluniverse.galaxy.objects.DistributedReferenceStore;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class GlxRef extends DistributedReference<AbstractReferencedObject> implements CacheListener, RecordingDouble, Serializable {
    /**
     * Cached Galaxy version of the line; invalidation and eviction set it to -1, which makes
     * getVersion ask Galaxy again.
     */
    private transient volatile long version;
    private transient volatile boolean deleted;
    private volatile boolean persisted = false;
    /**
     * Null only in recording snapshots built by the private constructor, so those must never be
     * locked.
     */
    final transient RWLock lock;
    /**
     * Number of shared holders; a shared unlock releases the Galaxy line only when this reaches
     * zero.
     */
    private final transient AtomicInteger readers = new AtomicInteger();
    /**
     * Transaction holding the write lock, or null; while it is set, getVersion reports -1.
     */
    private transient volatile GlxTxn exclusiveTransaction;

    /**
     * The wide or narrow lock chosen here is later recovered from the lock's class by isWideLock,
     * and carried through serialization.
     */
    GlxRef(boolean wideLock, long lineId, AbstractReferencedObject obj) {
        super(lineId, obj);
        this.lock = wideLock ? ForkJoinReadWriteLock.createNewWide() : ForkJoinReadWriteLock.createNewNarrow();
    }

    /**
     * Snapshot for recording: it copies id, object, version and deleted flag but has no lock.
     */
    private GlxRef(long lineId, AbstractReferencedObject obj, long version, boolean deleted) {
        super(lineId, obj);
        this.lock = null;
        this.version = version;
        this.deleted = deleted;
    }

    boolean isWideLock() {
        return lock instanceof WideForkJoinReadWriteLock;
    }

    @Override
    public String toString() {
        return super.toString() + "[version: " + version + " deleted: " + deleted + ']';
    }

    @Override
    public Object getRecordingDouble() {
        return new GlxRef(getId(), get(), version, deleted);
    }

    private void setDeleted() {
        deleted = true;
    }

    boolean isDeleted() {
        return deleted;
    }

    boolean isPersisted() {
        return persisted;
    }

    @Override
    public void write(ByteBuffer buffer) {
        throw new AssertionError();
    }

    /**
     * Returns the local object if present; otherwise it blocks on glx.get and loops, because the
     * line's content arrives through received(), which installs the object. RefNotFoundException
     * marks the ref deleted for good, so later calls return null without asking Galaxy.
     */
    public AbstractReferencedObject get(Store glx) {
        if (isDeleted()) {
            record("get", "ref: %s deleted", this);
            return null;
        }
        for (;;) {
            final AbstractReferencedObject o = super.get();
            if (o != null) {
                record(2, "get", "local ref: %s - %s", this, o);
                return o;
            }

            record("get", "ref: %s - %s", this, o);
            try {
                // The returned value is ignored; the next pass of the loop reads what received()
                // stored.
                glx.get(getId(), null);
            } catch (RefNotFoundException ex) {
                record("get", "ref: %s - RefNotFoundException", this);
                setDeleted();
                return null;
            } catch (TimeoutException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    boolean isExclusive() {
        return exclusiveTransaction != null;
    }

    boolean isWriter(GlxTxn txn) {
        return txn == exclusiveTransaction;
    }

    /**
     * Non-blocking: if the Galaxy pin fails after the local lock succeeded, the local lock is
     * undone so nothing is left half held. The writer is recorded, or the reader counted, only
     * after both steps succeed.
     */
    boolean tryLock(Store glx, boolean exclusive, GlxTxn txn) {
        if (!lock.tryLock(exclusive, txn))
            return false;

        if (!glx.tryPin(getId(), exclusive ? ItemState.OWNED : ItemState.SHARED, null)) {
            lock.unlock(exclusive);
            return false;
        }

        if (exclusive) {
            record("tryLock", "setting exclusive: %s txn: %s", this, txn);
            this.exclusiveTransaction = txn;
        } else
            readers.incrementAndGet();
        return true;
    }

    void lock(Store glx, boolean exclusive, GlxTxn txn) {
        final BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
        final Object o = current.getEnqueuedOn();
        // A task that parked inside this same ref and is now resuming already holds the lock and
        // the pin. It only checks the pin and the state, then clears its enqueued mark. A task
        // enqueued on another ref calls wakeIfEnqueued first.
        if (o instanceof GlxRef) {
            if (o == this) {
                if (Debug.isDebug())
                    record("lock", "letting in ref: %s txn: %s exclusive: %s", this, txn, exclusive);
                // A lost pin or an INVALID state means the fetch failed; the mark is cleared
                // before throwing so the task is not left enqueued.
                if (!glx.isPinned(getId()) || glx.getState(getId()) == ItemState.INVALID) {
                    current.clearEnqueued();
                    record("lock", "EXCEPTION: Error retrieving item %s from Galaxy.", this);
                    LOG.error("EXCEPTION: Error retrieving item {} from Galaxy.", this);
                    throw new RuntimeException("Error retrieving item " + this + " from Galaxy.");
                }
                assert (current.getLockMode() == 1) == exclusive
                        : "current.getLockMode() " + current.getLockMode() + " exclusive:" + exclusive;
                assert (glx.getState(getId()) == ItemState.OWNED) == exclusive
                        : "glx.getState(getId()): " + glx.getState(getId()) + " exclusive: " + exclusive;
                current.clearEnqueued();
                return;
            } else
                current.wakeIfEnqueued();
        }

        // May block. After it, a write lock starts getxAsync and a read lock starts getsAsync; a
        // deleted ref starts no fetch and f stays null.
        this.lock.lock(exclusive, txn);

        ListenableFuture<Persistable> f = null;
        if (exclusive) {
            record("lock", "setting exclusive: %s txn: %s", this, txn);
            this.exclusiveTransaction = txn;
            if (!isDeleted()) {
                record("lock", "getx ref: %s txn: %s", this, txn);
                f = glx.getxAsync(getId(), null, null);
            }
        } else {
            readers.incrementAndGet();
            if (!isDeleted()) {
                record("lock", "gets ref: %s txn: %s", this, txn);
                // Synchronized like the release in unlock, so a reader's fetch and the line's
                // release do not interleave.
                synchronized (this) {
                    f = glx.getsAsync(getId(), null, null);
                }
            }
        }

        // isDeleted is tested before f because f is null for a deleted ref.
        if (!isDeleted() && !f.isDone()) {
            assert current.getEnqueuedOn() == null : "enqueued on: " + current.getEnqueuedOn();
            // lock mode: 1 = write, 2 = read
            current.setEnqueuedOn(this, exclusive ? (byte) 1 : (byte) 2);
            f.addListener(new UnparkRunnable(f, current, this), ForkJoinUtil.getPool());
            while (!f.isDone()) {
                current.park(this);
            }
            current.clearEnqueued();
        }
    }

    /**
     * Optimistic lock: it locks only if the caller's version still matches, then compares again,
     * because the fetch may deliver a newer line. Example: the caller saw 5, received() stores 6
     * during lock, so it unlocks and returns false. Since getVersion returns -1 for deleted or
     * write-held refs, a non-negative version never matches those.
     */
    boolean lock(Store glx, boolean exclusive, int version, GlxTxn txn) {
        if (version == this.getVersion(glx)) {
            lock(glx, exclusive, txn);
            if (version == this.version) {
                return true;
            } else {
                unlock(glx, exclusive, txn);
                return false;
            }
        }
        return false;
    }

    void unlock(Store glx, boolean exclusive, GlxTxn txn) {
        BlockableForkJoinTask.getCurrent();

        // A write lock always writes a present object back. A dirty object under a read lock is an
        // Error.
        if (!isDeleted() && super.get() != null && (exclusive || super.get().isDirty())) {
            if (exclusive) {
                writeObj(glx);
            } else
                throw new Error("Object is dirty but has no write lock: " + this);
        }

        synchronized (this) {
            // For a GlxRData, its element's line is released together with this line.
            if (exclusive || readers.decrementAndGet() == 0) {
                assert readers.get() >= 0;
                if (isRecording())
                    record("unlock", "releasing ref: %s exclusive: %s txn: %s", this, exclusive, txn);
                if (super.get() instanceof GlxRData)
                    ((GlxRData) super.get()).releaseElem(glx);
                glx.release(getId());
            }
        }

        if (exclusive) {
            record("unlock", "setting exclusive: %s txn: null", this);
            this.exclusiveTransaction = null;
        }
        // The local lock is dropped only after the write-back, the Galaxy release and the clearing
        // of the writer.
        this.lock.unlock(exclusive);
    }

    /**
     * For a data wrapper, the user element's line is stored before this line. The version is then
     * reread from Galaxy, and the object is marked clean and persisted.
     */
    private void writeObj(Store glx) {
        try {
            if (super.get() instanceof Data) {
                DistributedReference userData = ((GlxRData) super.get()).elemRef();
                glx.set(userData.getId(), userData, null);
            }
            glx.set(getId(), (Persistable) get(), null);
            version = glx.getVersion(getId());

            super.get().clearDirty();
            persisted = true;
        } catch (TimeoutException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Clears only the recorded writer; the local lock and the Galaxy pin are kept.
     */
    void downgrade(GlxTxn txn) {
        record("downgrade", "setting exclusive: %s txn: null", this);
        this.exclusiveTransaction = null;
    }

    /**
     * Returns -1 while write-held or deleted. With an unknown version it starts an async get and
     * rereads, still returning -1 unless received() has already updated it.
     */
    int getVersion(Store glx) {
        if (exclusiveTransaction != null || isDeleted())
            return -1;

        long v = version;
        if (v != -1)
            return toPositiveInt(v);
        glx.getAsync(getId(), null);
        v = version;
        if (v == -1)
            return -1;
        return toPositiveInt(v);
    }

    /**
     * No deletion or writer check; it reports whatever version is cached.
     */
    int getVersionLocked() {
        return toPositiveInt(version);
    }

    /**
     * Drops the local object and forgets the version, so the next get or lock fetches again.
     */
    @Override
    public void invalidated(Cache cache, long id) {
        clear();
        this.version = -1;
        super.invalidated(cache, id);
    }

    @Override
    public void received(Cache cache, long id, long version, ByteBuffer bb) {
        // A version that is already applied is skipped, so nothing is re-parsed.
        if (this.version == version)
            return;

        byte header = bb.get();

        AbstractReferencedObject o = super.get();
        // With no local object, one is built from the header: a data wrapper pointing at its
        // element's reference, or a plain or compressed array node sized by dims and M and passed
        // the negated single-precision flag.
        if (o == null) {
            if (GalaxyStore.HEADER_isData(header)) {
                final long elementId = GlxRData.readDataId(bb);
                final DistributedReference element = DistributedReferenceStore.getOrCreateRef(cache, elementId);
                o = new GlxRData(element);
            } else {
                final boolean compressed = GalaxyStore.HEADER_isCompressed(header);
                final boolean singlePrecision = GalaxyStore.HEADER_isSinglePrecision(header);
                final int M = GalaxyStore.HEADER_getM(header);
                final int dims = GalaxyStore.HEADER_getDim(header);
                o = compressed
                        ? new GlxCompressedArrayRNode(dims, M, !singlePrecision)
                        : new GlxArrayRNode(dims, M, !singlePrecision);
            }

            o.setRef(this);
            set(o);
        }
        if (o instanceof GlxRData)
            ((GlxRData) o).read(cache, bb);
        else
            ((GlxArrayRNode) o).read(cache, bb);
        o.clearDirty();
        this.version = version;
        this.persisted = true;
    }

    /**
     * Only the version is forgotten here; unlike invalidated, this code does not clear the local
     * object.
     */
    @Override
    public void evicted(Cache cache, long id) {
        this.version = -1;
        super.evicted(cache, id);
    }

    /**
     * Keeps the low 31 bits, e.g. 0x180000005 becomes 5.
     */
    private static int toPositiveInt(long val) {
        return (int) (val & 0x7FFFFFFF);
    }

    /**
     * get(glx) may fetch the line. For a data wrapper the element's line is deleted before this
     * one, and deleted is set only after both deletions succeed.
     */
    void remove(Store glx, GlxTxn txn) {
        try {
            nullifyRef(get(glx));
            if (get(glx) instanceof Data) {
                DistributedReference userData = ((GlxRData) get(glx)).elemRef();
                glx.del(userData.getId(), null);
            }
            glx.del(getId(), null);
            setDeleted();
        } catch (TimeoutException ex) {
            throw new RuntimeException(ex);
        }
    }

    void nullifyRef(AbstractReferencedObject obj) {
        if (obj != null)
            obj.setRef(null);
    }

    /**
     * Only the id and the lock width are serialized. readResolve gets or creates the reference
     * through a GlxDistributedReferenceStore on the grid's store.
     */
    protected Object writeReplace() {
        return new SerializedGlxRef(getId(), isWideLock());
    }

    static class SerializedGlxRef implements Serializable {
        final long id;
        final boolean wideLocks;

        SerializedGlxRef(long id, boolean wideLocks) {
            this.id = id;
            this.wideLocks = wideLocks;
        }

        Object readResolve() {
            try {
                final Cache cache = Grid.getInstance().store();
                return new GalaxyStore.GlxDistributedReferenceStore(cache, wideLocks).getOrCreateRef(id);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
