/*
 * Serializes an array-based R-tree node to and from a byte buffer held in a grid cache line. write
 * first emits a one-byte header that packs M, the dimension count, precision and compression. It
 * then writes the parent id, each child id, the right-link id, two ints, two bytes, the raw
 * child-bounds array and finally the node's own min/max per dimension. read(Cache, ByteBuffer)
 * takes the same fields back in the same order but starts after the header, so it expects the
 * buffer to be positioned past that byte. Ids are turned back into references through a store
 * built on the given cache, and size reports the byte count write produces.
 */
package co.paralleluniverse.db.store.galaxy;

import co.paralleluniverse.common.io.ByteBufferUtil;
import co.paralleluniverse.common.io.Persistable;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.galaxy.Cache;
import co.paralleluniverse.galaxy.objects.DistributedReferenceStore;
import co.paralleluniverse.spacebase.AABBArray;
import co.paralleluniverse.spacebase.ArrayRNode;
import co.paralleluniverse.spacebase.MutableAABB;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

/**
 * The in-memory node, kept in a grid line: it adds the line's format.
 */
class GlxArrayRNode<R extends GlxRef, T> extends ArrayRNode<R, T> implements Cloneable, Persistable {
    /**
     * The parent id follows the one-byte header, so it starts at byte offset 1.
     */
    static final int PARENT_OFFSET = 1;

    public GlxArrayRNode(int dims, int M, boolean isDouble) {
        super(dims, M, isDouble);
    }

    protected GlxArrayRNode(AABBArray bounds) {
        super(bounds);
    }

    @Override
    protected R[] newChildren(int M) {
        // R erases to GlxRef, so a GlxRef array can be cast to R[].
        return (R[]) new GlxRef[M];
    }

    AABBArray getChildrenBounds1() {
        return childrenBounds;
    }

    private long getRefId(R ref) {
        // A null reference is written as id 0, so empty child slots and a missing parent or right
        // link all serialize as 0.
        return ref == null ? 0 : ref.getId();
    }

    @Override
    protected ArrayRNode<R, T> newNode(AABBArray bounds) {
        return new GlxArrayRNode<R, T>(bounds);
    }

    private int sizeOfBounds() {
        int dims = childrenBounds.dims();
        int M = childrenBounds.length();
        boolean isSinglePrecision = !childrenBounds.isDouble();
        boolean isShort = childrenBounds.isCompressed();

        // Own box uses float or double per coordinate, while child coordinates drop to one byte
        // when compressed; e.g. 2 dims, M=8, double, uncompressed gives 2*2*8 + 8*2*2*8 = 32 + 256
        // = 288 bytes.
        return 2 * dims * (isSinglePrecision ? 4 : 8) + M * 2 * dims * (isShort ? 1 : (isSinglePrecision ? 4 : 8));
    }

    public int size() {
        // With M=8 the fixed part is 1 + 80 + 8 + 2 = 91 bytes before the bounds.
        return 1 // header
               + 8 * (2 + children.length) // parent.id, children.id[M], rightLink.id
               + 8 // dataBits + level
               + 2 // numChildren + flags
               + sizeOfBounds();
    }

    public void write(ByteBuffer bb) {
        byte header = 0x00;
        header = GalaxyStore.HEADER_setM(header, children.length);
        header = GalaxyStore.HEADER_setDim(header, childrenBounds.dims());
        header = GalaxyStore.HEADER_setSinglePrecision(header, !childrenBounds.isDouble());
        header = GalaxyStore.HEADER_setCompressed(header, childrenBounds.isCompressed());

        bb.put(header);
        bb.putLong(getRefId(parent));

        int dims = childrenBounds.dims();
        for (R r : children)
            bb.putLong(getRefId(r));

        bb.putLong(getRefId(rightLink));

        bb.putInt(dataBits);
        bb.putInt(level);
        bb.put(numChildren);
        bb.put(flags);

        // The bounds array must hold a min and max per dimension for every child slot, and must be
        // a byte array exactly when compressed.
        assert (Array.getLength(childrenBounds.getArray()) == children.length * 2 * dims);
        assert isCompressed() == (childrenBounds.getArray() instanceof byte[]);
        ByteBufferUtil.putArray(bb, childrenBounds.getArray());
        writeAABBItself(bb, childrenBounds);
    }

    @Override
    public void read(ByteBuffer bb) {
        // Resolving stored ids needs a cache, so only read(Cache, ByteBuffer) is supported.
        throw new AssertionError();
    }

    public void read(Cache cache, ByteBuffer bb) {
        // The store uses this node's own wide-lock setting for every reference it hands back.
        final DistributedReferenceStore<GlxRef, AbstractReferencedObject> store = new GalaxyStore.GlxDistributedReferenceStore(cache, getRef().isWideLock());
        this.parent = (R) store.getOrCreateRef(bb.getLong());
        for (int i = 0; i < children.length; i++)
            this.children[i] = (R) store.getOrCreateRef(bb.getLong());
        this.rightLink = (R) store.getOrCreateRef(bb.getLong());

        this.dataBits = bb.getInt();
        this.level = bb.getInt();
        this.numChildren = bb.get();
        this.flags = bb.get();

        // Fills the existing bounds array in place, so this node must already have the same dims,
        // M, precision and compression as the node that was written.
        ByteBufferUtil.getArray(bb, childrenBounds.getArray());
        readAABBItself(bb, childrenBounds);
    }

    private void writeAABBItself(ByteBuffer bb, AABBArray childrenBounds) {
        final int dims = childrenBounds.dims();
        final boolean isSinglePrecision = !childrenBounds.isDouble();
        if (isSinglePrecision) {
            // In single precision each min and max is narrowed to float, so a double value can
            // lose precision on the round trip.
            final MutableAABB aabb = (MutableAABB) childrenBounds;
            for (int i = 0; i < dims; i++) {
                bb.putFloat((float) aabb.min(i));
                bb.putFloat((float) aabb.max(i));
            }
        } else {
            final MutableAABB aabb = (MutableAABB) childrenBounds;
            for (int i = 0; i < dims; i++) {
                bb.putDouble(aabb.min(i));
                bb.putDouble(aabb.max(i));
            }
        }
    }

    /**
     * Mirrors writeAABBItself, reading min then max for each dimension in turn.
     */
    private void readAABBItself(ByteBuffer bb, AABBArray childrenBounds) {
        final int dims = childrenBounds.dims();
        final boolean isSinglePrecision = !childrenBounds.isDouble();
        if (isSinglePrecision) {
            final MutableAABB aabb = (MutableAABB) childrenBounds;
            for (int i = 0; i < dims; i++) {
                aabb.min(i, bb.getFloat());
                aabb.max(i, bb.getFloat());
            }
        } else {
            final MutableAABB aabb = (MutableAABB) childrenBounds;
            for (int i = 0; i < dims; i++) {
                aabb.min(i, bb.getDouble());
                aabb.max(i, bb.getDouble());
            }
        }
    }
}
