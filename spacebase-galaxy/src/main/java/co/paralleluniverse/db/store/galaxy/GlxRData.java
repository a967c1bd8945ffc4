/*
 * Holds a tree element for the Galaxy grid: a DistributedReference to the element object, the
 * GlxRef of the node that holds it, and its serialized form. Reads take the element's line with
 * gets and writes take it with getx before dereferencing, and a Transactional element is unwrapped
 * to its read or write view. write lays out a header byte, the element id, the node id and the
 * box; read(Cache, ByteBuffer) parses that layout back, while read(ByteBuffer) cannot be used.
 */
package co.paralleluniverse.db.store.galaxy;

import co.paralleluniverse.common.io.Persistable;
import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.galaxy.Cache;
import co.paralleluniverse.galaxy.Grid;
import co.paralleluniverse.galaxy.Store;
import co.paralleluniverse.galaxy.TimeoutException;
import co.paralleluniverse.galaxy.objects.DistributedReference;
import co.paralleluniverse.spacebase.MutableAABB;
import co.paralleluniverse.spacebase.RData;

import java.nio.ByteBuffer;

/**
 * RData representation for Galaxy. Holds the element's DistributedReference and the GlxRef of the node containing it.
 */
public class GlxRData<R extends GlxRef, T> extends RData<R, T> implements Persistable {

    /**
     * Byte position of the node id: one header byte plus the eight-byte element id.
     */
    static final int PARENT_OFFSET = 9;

    public GlxRData(DistributedReference<T> data) {
        super(data);
    }

    /**
     * The element itself, read through this grid node's store (the engine reads elements without
     * naming the store).
     */
    @Override
    public T getForRead() {
        return getForRead(glx());
    }

    @Override
    public T getForWrite() {
        return getForWrite(glx());
    }

    /**
     * Read outside any lock, so no unlock would release the element's line: a pin that this read
     * takes is let go at once.
     */
    @Override
    public T getForRead(DbStore<R, ?> store) {
        // Whether the element was pinned before this read decides the release afterwards, so a pin
        // that already existed is left in place.
        final Store glx = ((GalaxyStore) store).glx;
        final boolean pinned = glx.isPinned(elemRef().getId());
        try {
            return getForRead(glx);
        } finally {
            if (!pinned)
                releaseElem(glx);
        }
    }

    @Override
    public T getForWrite(DbStore<R, ?> store) {
        return getForWrite(((GalaxyStore) store).glx);
    }

    /**
     * Falls back to the grid's store; an interrupt while getting it is rethrown unchecked.
     */
    private static Store glx() {
        try {
            return Grid.getInstance().store();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * gets takes the line for shared reading before d.get(), and a timeout is rethrown unchecked;
     * getForWrite does the same with the exclusive getx.
     */
    private T getForRead(Store glx) {
        try {
            final DistributedReference<T> d = elemRef();
            GalaxyStore.record("GlxRData.getForRead", "%s", this);

            glx.gets(d.getId(), null, null);
            final Object obj = d.get();
            return (obj instanceof Transactional) ? (T) ((Transactional) obj).getForRead() : (T) obj;

        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    private T getForWrite(Store glx) {
        try {
            final DistributedReference<T> d = elemRef();
            GalaxyStore.record("GlxRData.getForWrite", "%s", this);

            glx.getx(d.getId(), null, null);
            final Object obj = d.get();
            return (obj instanceof Transactional) ? (T) ((Transactional) obj).getForWrite() : (T) obj;

        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    public void setNodeNoLock(R newNode) {
        super.setNode(newNode);
    }

    protected boolean casNodeNoLock(R oldNode, R newNode) {
        return super.casNode(oldNode, newNode);
    }

    /**
     * Releases only when the store shows the element pinned, so calling it on an unpinned element
     * does nothing.
     */
    void releaseElem(Store glx) {
        final DistributedReference<T> d = (DistributedReference<T>) data;
        GalaxyStore.record("GlxRData.releaseElem", "%s", d);
        if (glx.isPinned(d.getId())) {
            GalaxyStore.record("GlxRData.releaseElem", "actually release %s", d);
            glx.release(d.getId());
        }
    }

    DistributedReference<T> elemRef() {
        return (DistributedReference<T>) data;
    }

    static long readDataId(ByteBuffer buffer) {
        return buffer.getLong();
    }

    private long getNodeId(R ref) {
        // A missing node is written as id 0.
        return ref != null ? ref.getId() : 0;
    }

    public int size() {
        // Two coordinates per dimension at 4 or 8 bytes each: a 3-dimensional float box takes 3 *
        // 2 * 32 / 8 = 24 bytes, giving 1 + 8 + 8 + 24 = 41 in all.
        final int aabbSize = aabb.dims() * 2 * (aabb.isDouble() ? Double.SIZE : Float.SIZE) / 8;

        return 1 + 8 + 8 + aabbSize; // header + data id + node id + aabb
    }

    public void write(ByteBuffer buffer) {
        byte header = 0x00;
        header = GalaxyStore.HEADER_setData(header);
        header = GalaxyStore.HEADER_setDim(header, aabb.dims());
        header = GalaxyStore.HEADER_setSinglePrecision(header, !aabb.isDouble());

        // Field order must match read(Cache, ByteBuffer), which jumps to PARENT_OFFSET for the
        // node id and then reads min and max pairs per dimension.
        buffer.put(header);
        buffer.putLong(elemRef().getId());
        buffer.putLong(getNodeId(super.getNode()));

        if (!aabb.isDouble()) {
            for (int i = 0; i < aabb.dims(); i++) {
                buffer.putFloat((float) aabb.min(i));
                buffer.putFloat((float) aabb.max(i));
            }
        } else {
            for (int i = 0; i < aabb.dims(); i++) {
                buffer.putDouble(aabb.min(i));
                buffer.putDouble(aabb.max(i));
            }
        }
    }

    @Override
    public void read(ByteBuffer buffer) {
        // This element needs a Cache to rebuild its node reference, so only the two-argument read
        // is supported.
        throw new AssertionError();
    }

    public void read(Cache cache, ByteBuffer buffer) {
        // The header is read at absolute index 0, and the element id is skipped, not read.
        final byte header = buffer.get(0);
        buffer.position(PARENT_OFFSET);

        final long nodeId = buffer.getLong();

        // The node reference is rebuilt through the cache with the same wide-lock setting as this
        // element's current reference.
        super.setNode((R) new GalaxyStore.GlxDistributedReferenceStore(cache, getRef().isWideLock()).getOrCreateRef(nodeId));
        final int dim = GalaxyStore.HEADER_getDim(header);
        // Precision and dimension come from the header, not from the current aabb, which is
        // replaced only after every coordinate is read.
        final MutableAABB readAabb = GalaxyStore.HEADER_isSinglePrecision(header) ? MutableAABB.createF(dim) : MutableAABB.createD(dim);
        if (!readAabb.isDouble()) {
            for (int i = 0; i < readAabb.dims(); i++) {
                readAabb.min(i, buffer.getFloat());
                readAabb.max(i, buffer.getFloat());
            }
        } else {
            for (int i = 0; i < readAabb.dims(); i++) {
                readAabb.min(i, buffer.getDouble());
                readAabb.max(i, buffer.getDouble());
            }
        }
        this.aabb = readAabb;
    }
}
