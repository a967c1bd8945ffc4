package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.util.Bits;
import co.paralleluniverse.db.tree.Scheduler;

import java.util.Arrays;

/**
 * The childrenBounds array holds each child's box and is also cast to AABB/MutableAABB as this
 * node's own box. Changing the node's box and changing a child's box therefore both go through the
 * same object.
 */
public class ArrayRNode<R, T> extends RNode<R, T> implements Cloneable {
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected final AABBArray childrenBounds;
    protected final R[] children;
    protected int dataBits = 0;
    protected int level;
    protected volatile R parent;
    protected R rightLink;
    protected byte numChildren = 0;
    protected byte flags;

    public ArrayRNode(int dims, int M, boolean isDouble) {
        this(createBounds(dims, M, isDouble));
    }

    /**
     * Only 2 and 3 dimensions are supported, and any other value fails.
     */
    private static AABBArray createBounds(int dims, int M, boolean isDouble) {
        switch (dims) {
            case 2:
                return isDouble ? new DoubleAABBArray2(M) : new FloatAABBArray2(M);
            case 3:
                return isDouble ? new DoubleAABBArray3(M) : new FloatAABBArray3(M);
            default:
                throw new AssertionError();
        }
    }

    protected ArrayRNode(AABBArray bounds) {
        final int M = bounds.length();
        this.childrenBounds = bounds;

        this.children = newChildren(M);
    }

    /**
     * The array of child refs; a subclass whose R is narrower makes it of that type.
     */
    protected R[] newChildren(int M) {
        return (R[]) new Object[M];
    }

    /**
     * This sets the node's own box, not a child's, and the dimensions must match.
     */
    protected void init(AABB aabb, int level) {
        assert aabb.dims() == childrenBounds.dims();
        ((MutableAABB) childrenBounds).copy(aabb);
        this.level = level;
    }

    protected void reset() {
        childrenBounds.clear();
        // Level -1 means no level has been assigned, so isLeaf() is false after a reset.
        this.level = -1;
        this.parent = null;
        this.dataBits = 0;
        this.rightLink = null;
        this.numChildren = 0;
        this.flags = 0;
    }

    public boolean isCompressed() {
        return childrenBounds.isCompressed();
    }

    @Override
    public void verifyInvariants(Scheduler.Task<R> task, R parent, Object boundsInParent, boolean postWrite) {
        super.verifyInvariants(task, parent, boundsInParent, postWrite);
    }

    @Override
    public AABB getAABB() {
        return (AABB) childrenBounds;
    }

    protected void enlargeAABB1(AABB aabb) {
        ((MutableAABB) childrenBounds).enlarge(aabb);
        setDirty();
    }

    protected void setAABB1(AABB aabb) {
        ((MutableAABB) childrenBounds).copy(aabb);
        setDirty();
    }

    public int dims() {
        return childrenBounds.dims();
    }

    protected final int M() {
        return children.length;
    }

    public int getNumChildren1() {
        return numChildren;
    }

    @Override
    public R getChild1(int i) {
        return children[i];
    }

    @Override
    public void setChild1(int i, R r) {
        children[i] = r;
        // Clearing a slot resets only its bounds. The data bit and numChildren are left unchanged.
        if (r == null)
            childrenBounds.clear(i);
        setDirty();
    }

    protected double getChildBoundsMin1(int child, int dim) {
        return childrenBounds.min(child, dim);
    }

    protected double getChildBoundsMax1(int child, int dim) {
        return childrenBounds.max(child, dim);
    }

    public AABB getChildBounds1(int child) {
        final MutableAABB aabb = AABB.create(dims());
        aabb.copy(childrenBounds, child);
        return aabb;
    }

    public void setChildBound1(int child, AABB aabb) {
        childrenBounds.copy(child, aabb);
        setDirty();
    }

    protected void setChildBoundInSplit1(int child, RNode<R, T> otherPage, int otherChild) {
        childrenBounds.copy(child, ((ArrayRNode)otherPage).childrenBounds, otherChild);
        setDirty();
    }

    @Override
    public R getRightLink() {
        return rightLink;
    }

    @Override
    public void setRightLink(R rl) {
        this.rightLink = rl;
        setDirty();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
        setDirty();
    }

    @Override
    public R getParent() {
        return parent;
    }

    /**
     * Unlike the other setters, this does not mark the node dirty.
     */
    @Override
    protected void setParent(R parent) {
        if (this.parent != parent) {
            this.parent = parent;
        }
    }

    public void setParentNoLock(R parent) {
        setParent(parent);
    }

    AABBArray getChildrenBounds1() {
        return childrenBounds;
    }

    public boolean isData1(int i) {
        return Bits.getBit(dataBits, i);
    }

    public boolean hasData1() {
        return dataBits != 0;
    }

    /**
     * dataBits keeps one bit per child slot, marking whether that child is a data entry.
     */
    public void setData1(int i, boolean val) {
        dataBits = Bits.setBit(dataBits, i, val);
        setDirty();
    }

    public final boolean isFlag(byte flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(byte flag, boolean b) {
        // ~flag promotes to int, so the result is cast back to byte before masking.
        if (b)
            flags |= flag;
        else
            flags &= (byte) ~flag;
        setDirty();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    public boolean isLeaf() {
        return level == 0;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    public boolean childBoundsContain1(int child, AABB aabb) {
        return childrenBounds.contains(child, aabb);
    }

    public double childBoundsOverlap1(int child, AABB aabb) {
        return childrenBounds.overlap(child, aabb);
    }

    protected void childBoundsEnlargeAABB1(int child, AABB aabb) {
        childrenBounds.enlargeTo(child, aabb);
        setDirty();
    }

    protected void childBoundsCopyTo1(int child, AABB aabb) {
        ((MutableAABB) aabb).copy(childrenBounds, child);
    }

    public boolean childBoundsEqual1(int child, AABB aabb) {
        return childrenBounds.equals(child, aabb);
    }

    public boolean childBoundsEqual1(int child, AABB aabb, double eps) {
        return childrenBounds.equals(child, aabb, eps);
    }

    public boolean childBoundsIntersect1(int child, AABB aabb) {
        return childrenBounds.intersects(child, aabb);
    }

    public boolean childBoundsContain1(int child, RNode<R, T> childNode, int childNodeChild) {
        return childrenBounds.contains(child, ((ArrayRNode)childNode).childrenBounds, childNodeChild);
    }

    public boolean childBoundsIntersect1(int child, RNode<R, T> childNode, int childNodeChild) {
        return childrenBounds.intersects(child, ((ArrayRNode)childNode).childrenBounds, childNodeChild);
    }

    public double childBoundsVolume1(int child) {
        return childrenBounds.volume(child);
    }

    public double childBoundsVolumeAfterEnlargement1(int child, AABB aabb) {
        return childrenBounds.volumeAfterEnlarge(child, aabb);
    }

    public double childBoundsVolumeAfterEnlargement1(int child, RNode<R, T> childNode, int childNodeChild) {
        return childrenBounds.volumeAfterEnlarge(child, ((ArrayRNode)childNode).childrenBounds, childNodeChild);
    }

    protected double childBoundsMin1(int child, int dim) {
        return childrenBounds.min(child, dim);
    }

    protected double childBoundsMax1(int child, int dim) {
        return childrenBounds.max(child, dim);
    }

    protected void clearChildBounds1(int child) {
        childrenBounds.clear(child);
        setDirty();
    }

    protected void enlargeChildBounds1(int child, AABB aabb) {
        this.childrenBounds.enlarge(child, aabb);
        setDirty();
    }

    protected void enlargeChildBounds1(int child, RNode<R, T> childNode, int childNodeChild) {
        this.childrenBounds.enlarge(child, ((ArrayRNode)childNode).getChildrenBounds1(), childNodeChild);
        setDirty();
    }

    public boolean isValidChild1(int child) {
        return childrenBounds.isValid(child);
    }

    public boolean childBoundsContained1(int child, AABB aabb) {
        return childrenBounds.contained(child, aabb);
    }

    public void copyChildBoundsTo1(int child, AABB aabb) {
        childrenBounds.copyTo(child, aabb);
    }

    @Override
    protected int findEntry1(R r) {
        // Only the first numChildren slots are scanned, so entries must be packed at the front.
        // Null gaps left by removeEntry1 are skipped.
        for (int i = 0; i < numChildren; i++) {
            prefetch(i, false, true);
            if (children[i] != null && children[i].equals(r))
                return i;
        }
        return -1;
    }

    protected final void reload1(int child, AABounded aabb) {
        childrenBounds.copy(child, aabb.getAABB());
        setDirty();
    }

    @Override
    protected int insertEntry1(R child, AABB aabb, boolean data) {
        // New entries are appended at numChildren, which assumes the slots are packed. After
        // removals, run condenseChildren1 before inserting.
        if (numChildren >= M())
            throw new AssertionError("BUG: Capacity exceeded");
        final int nc = numChildren;

        childrenBounds.copy(nc, aabb);
        this.children[nc] = child;
        dataBits = Bits.setBit(dataBits, nc, data);
        numChildren++;
        setDirty();
        return nc;
    }

    @Override
    protected void setEntry1(int child, R grandChild, AABB aabb, boolean data) {
        childrenBounds.copy(child, aabb);
        this.children[child] = grandChild;
        dataBits = Bits.setBit(dataBits, child, data);
        setDirty();
    }

    /**
     * This leaves a gap and does not lower numChildren. condenseChildren1 restores the packed
     * layout and the count.
     */
    protected void removeEntry1(int child) {
        this.children[child] = null;
        childrenBounds.clear(child);
        dataBits = Bits.setBit(dataBits, child, false);
        setDirty();
    }

    // Moves entries from the end into the gaps so that all entries are at the front
    protected int condenseChildren1() {
        // Two-pointer pass: i stops at the first empty slot, j at the last filled one, and the
        // entry at j moves into i. For example, [a, null, b, null, c] becomes [a, c, b, null,
        // null] and i ends at 3, which is the new count. With no entries i stays 0; with every
        // slot full i runs to M.
        int i = 0;
        int j = children.length - 1;
        while (i < j) {
            while (i < children.length && children[i] != null)
                i++;
            while (j >= 0 && children[j] == null)
                j--;
            if (i < j) {
                this.childrenBounds.copy(i, childrenBounds, j);
                this.childrenBounds.clear(j);
                this.children[i] = children[j];
                this.children[j] = null;
                this.dataBits = Bits.setBit(dataBits, i, Bits.getBit(dataBits, j));
                this.dataBits = Bits.setBit(dataBits, j, false);
            }
        }

        // The count is kept in a byte, so it must fit in one.
        this.numChildren = (byte) i;
        setDirty();
        return numChildren;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    public double distanceSquared(int pos, AABB aabb) {
        return this.childrenBounds.distanceSquared(pos, aabb);
    }

    public double distanceSquared(int thisIndex, IndexedAABB otherArray, int otherIndex) {
        return this.childrenBounds.distanceSquared(thisIndex, otherArray, otherIndex);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    protected boolean adjustNode1() {
        // Rebuilds this node's box from its valid children, one dimension at a time.
        boolean changed = false;
        final boolean originallyValid = getAABB().isValid();

        // MBR test
        for (int dim = 0; dim < dims(); dim++) {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            boolean valid = false;
            for (int j = 0; j < getNumChildren1(); j++) {
                if (!isValidChild1(j))
                    continue;
                valid = true;

                double childMin = childBoundsMin1(j, dim);
                double childMax = childBoundsMax1(j, dim);
                if (childMin < min)
                    min = childMin;
                if (childMax > max)
                    max = childMax;
            }
            if (valid) {
                // The 1e-8 tolerance keeps rounding noise from marking the node changed and dirty.
                // If the box was invalid before, the new value is always written.
                if (!originallyValid || Math.abs(min - getAABB().min(dim)) > 1.0e-8) {
                    ((MutableAABB) childrenBounds).min(dim, min);
                    changed = true;
                }
                if (!originallyValid || Math.abs(max - getAABB().max(dim)) > 1.0e-8) {
                    ((MutableAABB) childrenBounds).max(dim, max);
                    changed = true;
                }
            } else {
                getAABB().clear();
                if (originallyValid)
                    changed = true;
                break;
            }
        }

        if (changed)
            setDirty();
        return changed;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        return "ArrayRNode{"
                + "childrenBounds=" + childrenBounds
                + ", children=" + Arrays.toString(children)
                + ", dataBits=" + Integer.toBinaryString(dataBits)
                + ", level=" + level
                + ", parent=" + parent
                + ", rightLink=" + rightLink
                + ", numChildren=" + numChildren
                + ", flags=" + Integer.toBinaryString(flags)
                + '}';
    }

    /**
     * A node of this kind over bounds, for clone.
     */
    protected ArrayRNode<R, T> newNode(AABBArray bounds) {
        return new ArrayRNode<R, T>(bounds);
    }

    @Override
    protected ArrayRNode<R, T> clone() throws CloneNotSupportedException {
        final ArrayRNode<R, T> clone = newNode(childrenBounds.clone());
        // The cloned array already holds the box, and init copies it again along with the level.
        clone.init(getAABB(), level);
        clone.dataBits = dataBits;
        clone.parent = parent;
        clone.rightLink = rightLink;
        clone.flags = flags;
        clone.numChildren = numChildren;
        // Only the first numChildren references are copied, and the clone's remaining slots stay
        // null.
        System.arraycopy(children, 0, clone.children, 0, numChildren);
        clone.setDirty();
        return clone;
    }
}
