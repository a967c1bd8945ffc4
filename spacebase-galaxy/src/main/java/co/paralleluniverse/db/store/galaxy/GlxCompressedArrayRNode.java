/*
 * Keeps the child bounding boxes of an R-tree node as byte-compressed coordinates, each stored as
 * a raw value from 0 to 255 within the node's own box, and answers tree queries on those raw
 * values. A logical node may be a chain of physical nodes linked through getRightNode. The search
 * loops walk that chain and number children with a global index in which each physical node takes
 * M() slots, and sibling() and child() turn that index back into a node and a slot. Raw values
 * from different nodes are compared or copied only when the nodes share the same box, which the
 * assertions check, and results go back to real coordinates through
 * CompressedAABBArrays.decompress.
 */
package co.paralleluniverse.db.store.galaxy;

import co.paralleluniverse.db.tree.Scheduler.Task;
import co.paralleluniverse.db.util.MathUtil;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.AABBArray;
import co.paralleluniverse.spacebase.CompressedAABBArray;
import co.paralleluniverse.spacebase.CompressedAABBArrays;
import co.paralleluniverse.spacebase.DoubleByteCompressedAABBArray2;
import co.paralleluniverse.spacebase.DoubleByteCompressedAABBArray3;
import co.paralleluniverse.spacebase.FloatByteCompressedAABBArray2;
import co.paralleluniverse.spacebase.FloatByteCompressedAABBArray3;
import co.paralleluniverse.spacebase.MutableAABB;
import co.paralleluniverse.spacebase.RNode;

class GlxCompressedArrayRNode<R extends GlxRef, T> extends GlxArrayRNode<R, T> {
    public GlxCompressedArrayRNode(int dims, int M, boolean isDouble) {
        this(createBounds(dims, M, isDouble));
    }

    /**
     * Picks the compressed array by dimension count and precision; only 2 and 3 dimensions are
     * built, and any other count ends in an AssertionError.
     */
    private static AABBArray createBounds(int dims, int M, boolean isDouble) {
        switch (dims) {
            case 2:
                return isDouble ? new DoubleByteCompressedAABBArray2(M) : new FloatByteCompressedAABBArray2(M);
            case 3:
                return isDouble ? new DoubleByteCompressedAABBArray3(M) : new FloatByteCompressedAABBArray3(M);
            default:
                throw new AssertionError();
        }
    }

    protected GlxCompressedArrayRNode(AABBArray bounds) {
        super(bounds);
    }

    @Override
    CompressedAABBArray getChildrenBounds1() {
        // Narrows the inherited array; the cast fails unless the array given to the constructor is
        // a compressed one.
        return (CompressedAABBArray) super.getChildrenBounds1();
    }

    @Override
    protected GlxCompressedArrayRNode<R, T> getRightNode(Task task) {
        return (GlxCompressedArrayRNode<R, T>) super.getRightNode(task);
    }

    @Override
    protected GlxCompressedArrayRNode<R, T> getSibling(Task task, int sibling) {
        return (GlxCompressedArrayRNode<R, T>) super.getSibling(task, sibling);
    }

    @Override
    protected void setChildBoundInSplit1(int i, RNode<R, T> other, int otherI) {
        // Copies the raw bytes without decompressing, so the result is only right when the other
        // node has the same box as this one.
        getChildrenBounds1().copyRaw(i, ((GlxCompressedArrayRNode) other).getChildrenBounds1(), otherI);
        setDirty();
    }

    @Override
    protected void enlargeAABB1(AABB aabb) {
        getChildrenBounds1().enlargeBounds(aabb);
        setDirty();
    }

    @Override
    protected void setAABB1(AABB aabb) {
        // A valid box becomes the new frame for the raw values; an invalid one clears the frame
        // and every child slot up to getNumChildren1().
        if (aabb.isValid())
            getChildrenBounds1().setBounds(aabb);
        else {
            getChildrenBounds1().clear();
            for (int i = 0; i < getNumChildren1(); i++)
                getChildrenBounds1().clear(i);
        }
        setDirty();
    }

    @Override
    protected boolean adjustNode1() {
        // tightFit reports whether the bounds changed; only then is the node marked dirty, and the
        // same flag is returned to the caller.
        boolean adjusted = getChildrenBounds1().tightFit();
        if (adjusted)
            setDirty();
        return adjusted;
    }

    @Override
    public double childBoundsVolumeAfterEnlargement1(int i, AABB aabb) {
        final CompressedAABBArray bounds = getChildrenBounds1();
        // The box is first compressed against this node's frame, so the enlargement is measured on
        // raw values and comes back as a volume.
        final long rawAABB = bounds.getRawAABB(aabb);
        return CompressedAABBArrays.volumeAfterEnlarge(bounds, i, rawAABB);
    }

    @Override
    public double childBoundsVolumeAfterEnlargement1(int i, RNode<R, T> other, int otherI) {
        // Raw values are taken from the other node as they are, which is why both frames must
        // match.
        assert getAABB().equals(other.getAABB());

        final long rawAABB = ((GlxCompressedArrayRNode) other).getChildrenBounds1().getRawAABB(otherI);
        return CompressedAABBArrays.volumeAfterEnlarge(getChildrenBounds1(), i, rawAABB);
    }

    @Override
    protected void enlargeChildBounds1(int i, RNode<R, T> other, int otherI) {
        assert getAABB().equals(other.getAABB());

        final long rawAABB = ((GlxCompressedArrayRNode) other).getChildrenBounds1().getRawAABB(otherI);
        // Widens child i by the other node's raw child bounds, again without decompressing.
        CompressedAABBArrays.enlarge(getChildrenBounds1(), i, rawAABB);
        setDirty();
    }

    /**
     * Calculates the minimal bounding rectangle of all children but <code>child</code>
     *
     * @param child the index of the child to exclude from the calculation.
     * @param result receives the coordinates of the new minimal bounding rectangle.
     * @return {@code true} if the bounding rectangle was changed; {@code false} otherwise.
     */
    protected boolean boundsWithout(Task<R> task, int child, AABB result) {
        // Starts from this node's box and shrinks a side only where the excluded child touches it,
        // since a raw min of 0 or a raw max of 255 means the child lies on that face. The other
        // children are then scanned, and if another one also reaches the face the side stays.
        // Example: the child has raw min 0 in x and the others' smallest is 40, so the new x min
        // is decompress(40) and changed becomes true.
        boolean changed = false;
        final MutableAABB aabb = (MutableAABB) result;
        aabb.copy(getAABB());
        // The child may live in another node of the chain; sibling() picks that node and child()
        // the slot in it.
        GlxCompressedArrayRNode<R, T> childNode = getSibling(task, sibling(child));
        assert getAABB().equals(childNode.getAABB());
        for (int d = 0; d < dims(); d++) {
            final int childMin = childNode.getChildrenBounds1().minRaw(child(child), d);
            if (childMin == 0) {
                final int rawMin = boundsWithoutMin(task, child, d); // The compressed value of new minimum
                if (rawMin > 0) {
                    aabb.min(d, CompressedAABBArrays.decompress(getChildrenBounds1(), d, rawMin));
                    changed = true;
                }
            } else
                aabb.min(d, getAABB().min(d));

            final int childMax = childNode.getChildrenBounds1().maxRaw(child(child), d);
            if (childMax == 255) {
                final int rawMax = boundsWithoutMax(task, child, d); // The compressed value of new maximum
                if (rawMax < 255) {
                    aabb.max(d, CompressedAABBArrays.decompress(getChildrenBounds1(), d, rawMax));
                    changed = true;
                }
            } else
                aabb.max(d, getAABB().max(d));
        }
        return changed;
    }

    private int boundsWithoutMin(Task<R> task, int child, int d) {
        // Smallest raw min over all valid children but the excluded one, across the whole chain.
        // It returns 0 at once when any child reaches the face, since nothing can be lower.
        int min = Integer.MAX_VALUE;
        GlxCompressedArrayRNode<R, T> node = this;
        int index = 0;
        while (node != null) {
            assert getAABB().equals(node.getAABB());
            int i;
            for (i = 0; i < node.getNumChildren1(); i++, index++) {
                node.prefetch(i, true, false);
                if (node.isValidChild1(i) && index != child) { // TODO: optimize by comparing node rather than index
                    final int m = node.getChildrenBounds1().minRaw(i, d);
                    if (m == 0)
                        return 0;
                    if (m < min)
                        min = m;
                }
            }
            node = node.getRightNode(task);
            // Skips the unused slots of this physical node so the next one starts M() further on:
            // with M() of 8 and 5 children, index ends at 5 and becomes 5 - 5 + 8 = 8.
            index = index - i + M(); // this insures that index will always correctly count children in leaves.
        }
        return min;
    }

    private int boundsWithoutMax(Task<R> task, int child, int d) {
        // Mirror of boundsWithoutMin for the max face, with 255 as the early exit.
        int max = Integer.MIN_VALUE;
        GlxCompressedArrayRNode<R, T> node = this;
        int index = 0;
        while (node != null) {
            assert getAABB().equals(node.getAABB());
            int i;
            for (i = 0; i < node.getNumChildren1(); i++, index++) {
                node.prefetch(i, true, false);
                if (node.isValidChild1(i) && index != child) { // optimize by comparing node rather than index
                    final int m = node.getChildrenBounds1().maxRaw(i, d);
                    if (m == 255)
                        return 255;
                    if (m > max)
                        max = m;
                }
            }
            node = node.getRightNode(task);
            index = index - i + M(); // this insures that index will always correctly count children in leaves.
        }

        return max;
    }

    /**
     * Bounds of a chosen set of children given by global index, found per dimension as the lowest
     * raw min and the highest raw max, each loop stopping once it hits 0 or 255. The raw values
     * are decompressed with this node's frame, and the min loop asserts that frame matches each
     * sibling's box.
     */
    protected void boundsOfIndexes(Task<R> task, int[] indexes, int offset, int length, AABB result) {
        final MutableAABB aabb = (MutableAABB) result;
        aabb.clear();
        for (int d = 0; d < dims(); d++) {
            int rawMin = Integer.MAX_VALUE;

            for (int i = 0; i < length; i++) {
                final int index = indexes[offset + i];
                final GlxCompressedArrayRNode<R, T> node = getSibling(task, sibling(index));
                final int child = child(index);
                final CompressedAABBArray bounds = node.getChildrenBounds1();
                assert getAABB().equals(node.getAABB());
                final int childRawMin = bounds.minRaw(child, d);
                if (childRawMin < rawMin)
                    rawMin = childRawMin;
                if (rawMin == 0)
                    break;
            }
            aabb.min(d, CompressedAABBArrays.decompress(getChildrenBounds1(), d, rawMin));

            int rawMax = Integer.MIN_VALUE;
            for (int i = 0; i < length; i++) {
                final int index = indexes[offset + i];
                final GlxCompressedArrayRNode<R, T> node = getSibling(task, sibling(index));
                final int child = child(index);
                final CompressedAABBArray bounds = node.getChildrenBounds1();
                final int childRawMax = bounds.maxRaw(child, d);
                if (childRawMax > rawMax)
                    rawMax = childRawMax;
                if (rawMax == 255)
                    break;
            }
            aabb.max(d, CompressedAABBArrays.decompress(getChildrenBounds1(), d, rawMax));
        }
    }

    /**
     * vals receives raw compressed mins, not real coordinates, one per entry of indexes;
     * fillMaxBoundsForSplit does the same with raw maxes.
     */
    protected void fillMinBoundsForSplit(Task<R> task, int dim, double[] vals, int[] indexes, int length) {
        for (int i = 0; i < length; i++) {
            final int index = indexes[i];
            vals[i] = getSibling(task, sibling(index)).getChildrenBounds1().minRaw(child(index), dim); // optimize with node array
        }
    }

    protected void fillMaxBoundsForSplit(Task<R> task, int dim, double[] vals, int[] indexes, int length) {
        for (int i = 0; i < length; i++) {
            final int index = indexes[i];
            vals[i] = getSibling(task, sibling(index)).getChildrenBounds1().maxRaw(child(index), dim); // optimize with node array
        }
    }

    /**
     * Scores each valid child in the chain against the mean center: data children get
     * promotionScore1 and other children get -1. Here j counts slots one after another across the
     * chain, not in blocks of M() as the search loops do, and invalid slots leave vals untouched.
     */
    protected void fillPromotionScore(Task<R> task, int numChildren, double[] vals, AABB tmp) {
        final long center = calculateCenterOfMassOfCenters(task, numChildren);

        int j = 0;
        GlxCompressedArrayRNode<R, T> node = this;
        while (node != null) {
            for (int i = 0; i < node.getNumChildren1(); i++, j++) {
                node.prefetch(i, true, false);
                if (node.isValidChild1(i)) {
                    if (node.isData1(i))
                        vals[j] = node.promotionScore1(i, center);
                    else
                        vals[j] = -1;
                }
            }
            node = node.getRightNode(task);
        }
    }

    /**
     * Averages child centers in raw units: each dimension sums min + max over valid children and
     * divides by 2 * numChildren. Example: x ranges [0,10] and [20,30] give (10 + 50) / 4 = 15.
     * The result is packed as a raw box with min equal to max, and cz stays 0 in two dimensions.
     */
    protected long calculateCenterOfMassOfCenters(Task<R> task, int numChildren) {
        final int dims = dims();
        long cx = 0, cy = 0, cz = 0;
        GlxCompressedArrayRNode<R, T> node = this;
        while (node != null) {
            final CompressedAABBArray bounds = node.getChildrenBounds1();
            for (int i = 0; i < node.getNumChildren1(); i++) {
                node.prefetch(i, true, false);
                if (node.isValidChild1(i)) {
                    cx += bounds.minRaw(i, 0) + bounds.maxRaw(i, 0);
                    cy += bounds.minRaw(i, 1) + bounds.maxRaw(i, 1);
                    if (dims > 2)
                        cz += bounds.minRaw(i, 2) + bounds.maxRaw(i, 2);
                }
            }
            node = node.getRightNode(task);
        }

        final long div = 2 * numChildren;
        cx /= div;
        cy /= div;
        cz /= div;

        assert cx >= 0 && cx <= 255;
        assert cy >= 0 && cy <= 255;
        assert cz >= 0 && cz <= 255;

        return CompressedAABBArrays.rawAABB((int) cx, (int) cx, (int) cy, (int) cy, (int) cz, (int) cz);
    }

    /**
     * The score grows with distance from the center and with size. Distance is the fastSqrt root
     * of the summed squared center offsets, and the score is (2 * distance) raised to dims plus
     * the raw volume. Example in 2D: center (100,100) and a child with x [90,110], y [120,140]
     * give offsets 0 and -30, a distance of about 30 and a score of 60 * 60 + volume.
     */
    private double promotionScore1(int index, long center) {
        final CompressedAABBArray bounds = getChildrenBounds1();
        int distance = 0;
        final int dims = dims();
        for (int d = 0; d < dims; d++) {
            final int delta = CompressedAABBArrays.minRawAABB(center, d) - (bounds.minRaw(index, d) + bounds.maxRaw(index, d)) / 2;
            distance += delta * delta;
        }
        distance = MathUtil.fastSqrt(distance);
        final int distance2 = 2 * distance;
        int score = 1;
        for (int d = 0; d < dims; d++)
            score *= distance2;
        final int volume = CompressedAABBArrays.rawVolume(bounds, index);
        score += volume;

        return score;
    }

    protected int findLeastEnlargement(Task<R> task, AABB aabb) {
        long rawAABB = CompressedAABBArrays.getRawAABB(getChildrenBounds1(), aabb);
        return findLeastEnlargement(task, rawAABB);
    }

    int findLeastEnlargement(Task<R> task, long rawAABB) {
        // A non-data child that already contains the box is preferred, the smallest one if several
        // do.
        int minIndex = findMinimalContainment(task, rawAABB);
        if (minIndex >= 0)
            return minIndex; // We found a containing AABB

        // Otherwise the non-data child whose raw volume grows least wins, with ties going to the
        // smaller volume; -1 comes back when the chain has no non-data child.
        minIndex = -1;
        int minVolumeEnlargement = Integer.MAX_VALUE;
        int minVolume = Integer.MAX_VALUE;
        GlxCompressedArrayRNode<R, T> node = this;
        int index = 0;
        while (node != null) {
            final CompressedAABBArray bounds = node.getChildrenBounds1();
            int i;
            for (i = 0; i < node.getNumChildren1(); i++, index++) {
                node.prefetch(i, true, false);
                if (node.isValidChild1(i) && !node.isData1(i)) {
                    final int volume = CompressedAABBArrays.rawVolume(bounds, i);
                    final int volEnlargement = CompressedAABBArrays.rawVolumeAfterEnlarge(bounds, i, rawAABB) - volume;
                    if (volEnlargement < minVolumeEnlargement || (volEnlargement == minVolumeEnlargement && volume < minVolume)) {
                        minVolumeEnlargement = volEnlargement;
                        minVolume = volume;
                        minIndex = index;
                    }
                }
            }
            node = node.getRightNode(task);
            index = index - i + M(); // this insures that index will always correctly count children in leaves.
        }
        return minIndex;
    }

    protected int findMinimalContainment(Task<R> task, AABB aabb) {
        long rawAABB = CompressedAABBArrays.getRawAABB(getChildrenBounds1(), aabb);
        return findMinimalContainment(task, rawAABB);
    }

    /**
     * Only non-data children count. The first containing child sets minIndex even when its volume
     * equals the Integer.MAX_VALUE start, and later ones replace it only with a strictly smaller
     * volume.
     */
    int findMinimalContainment(Task<R> task, long rawAABB) {
        int minIndex = -1;
        int minVolume = Integer.MAX_VALUE;
        GlxCompressedArrayRNode<R, T> node = this;
        int index = 0;
        while (node != null) {
            final CompressedAABBArray bounds = node.getChildrenBounds1();
            int i;
            for (i = 0; i < node.getNumChildren1(); i++, index++) {
                node.prefetch(i, true, false);
                if (node.isValidChild1(i) && !node.isData1(i) && CompressedAABBArrays.contains(bounds, i, rawAABB)) {
                    final int volume = CompressedAABBArrays.rawVolume(bounds, i);
                    if (volume < minVolume || minIndex == -1) {
                        minVolume = volume;
                        minIndex = index;
                    }
                }
            }
            node = node.getRightNode(task);
            index = index - i + M(); // this insures that index will always correctly count children in leaves.
        }
        return minIndex;
    }

    protected int findSingleContainerWithNoOverlaps(Task<R> task, AABB aabb) {
        // Checked in real coordinates before compressing, so a box reaching outside this node
        // gives -1.
        if (!getAABB().contains(aabb))
            return -1;
        long rawAABB = CompressedAABBArrays.getRawAABB(getChildrenBounds1(), aabb);
        return findSingleContainerWithNoOverlaps(task, rawAABB);
    }

    /**
     * Succeeds only when exactly one valid child in the whole chain intersects the box, that child
     * is not data, and it contains the box. A second intersecting child, a data child or a partial
     * overlap returns -1 at once, and no intersecting child also yields -1.
     */
    int findSingleContainerWithNoOverlaps(Task<R> task, long rawAABB) {
        int foundIndex = -1;
        GlxCompressedArrayRNode<R, T> node = this;
        int index = 0;
        while (node != null) {
            final CompressedAABBArray bounds = node.getChildrenBounds1();
            int i;
            for (i = 0; i < node.getNumChildren1(); i++, index++) {
                node.prefetch(i, true, false);
                if (node.isValidChild1(i) && CompressedAABBArrays.intersects(bounds, i, rawAABB)) {
                    if (foundIndex >= 0)
                        return -1;

                    if (node.isData1(i))
                        return -1;

                    if (!CompressedAABBArrays.contains(bounds, i, rawAABB))
                        return -1;

                    foundIndex = index;
                }
            }
            node = node.getRightNode(task);
            index = index - i + M(); // this insures that index will always correctly count children in leaves.
        }
        return foundIndex;
    }
}
