package co.paralleluniverse.spacebase;

/**
 * An AABBArray whose entries are stored as raw levels 0..255 per bound, relative to the array's
 * own box (its bounds): level 0 is the bounds' min and 255 their max. A stored entry may read
 * back larger than the box written, never smaller. A raw AABB packs the six levels of one box
 * into a long (see CompressedAABBArrays.rawAABB).
 */
public interface CompressedAABBArray extends AABBArray {
    @Override
    default boolean isCompressed() {
        return true;
    }

    int minRaw(int index, int dim);

    void minRaw(int index, int dim, int value);

    int maxRaw(int index, int dim);

    void maxRaw(int index, int dim, int value);

    /**
     * Copies the raw levels of entry fromInd of other into entry toInd, with no rescaling.
     */
    void fastCopy(CompressedAABBArray other, int fromInd, int toInd);

    boolean isValidBounds();

    double minBound(int dim);

    void minBound(int dim, double value);

    double maxBound(int dim);

    void maxBound(int dim, double value);

    boolean boundsContain(AABB aabb);

    boolean boundsContain(AABBArray aabbArray, int index);

    /**
     * Sets the bounds, re-expressing every entry against them.
     */
    void setBounds(AABB aabb);

    void enlargeBounds(AABB aabb);

    void enlargeBounds(AABBArray aabbArray, int index);

    /**
     * Copies the raw levels of entry fromInd of src into entry index, with no rescaling.
     */
    void copyRaw(int index, CompressedAABBArray src, int fromInd);

    /**
     * Shrinks the bounds to the union of the valid entries. Returns whether they changed.
     */
    boolean tightFit();

    /**
     * aabb in raw levels against these bounds, rounded outward.
     */
    long getRawAABB(AABB aabb);

    long getRawAABB(int index);

    boolean contained(int index, long rawAABB);

    boolean contains(int index, long rawAABB);

    boolean intersects(int index, long rawAABB);

    double volumeAfterEnlarge(int index, long rawAABB);
}
