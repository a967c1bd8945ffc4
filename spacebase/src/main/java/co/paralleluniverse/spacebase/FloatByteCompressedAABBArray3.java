package co.paralleluniverse.spacebase;

/**
 * A 3D compressed {@link AABBArray} over float bounds. Each value is a byte, uniformly scaled
 * between the min and max bounds.
 *
 * values: min x, max x, min y, max y, min z, max z
 */
public class FloatByteCompressedAABBArray3 extends AABB3f implements CompressedAABBArray {
    /**
     * Six bytes per box, so box i occupies vals[6i..6i+5]. Each stored value is an unsigned raw
     * level from 0 to 255, decoded against the bounds this object inherits from AABB3f.
     */
    private final byte[] vals; // min x, max x, min y, max y, min z, max z

    public FloatByteCompressedAABBArray3(int length) {
        vals = new byte[6 * length];
        // Every entry is cleared once vals exists, so a new array starts with cleared boxes rather
        // than all-zero raw bytes. clear(int) is final, so this loop can never reach a subclass
        // override.
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    /**
     * Used only by clone. It wraps the given array as is and clears nothing.
     */
    private FloatByteCompressedAABBArray3(byte[] vals) {
        this.vals = vals;
    }

    @Override
    public FloatByteCompressedAABBArray3 clone() {
        // The bytes go into a fresh array, so later writes to either object never show in the
        // other.
        final byte[] valsClone = new byte[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        final FloatByteCompressedAABBArray3 clone = new FloatByteCompressedAABBArray3(valsClone);
        clone.copy(this); // the inherited box, which a compressed array's bytes decode against
        return clone;
    }

    @Override
    public Object getArray() {
        return vals;
    }

    @Override
    public final int length() {
        // Six is not a power of two, so plain division takes the place of the shift used in 2D.
        // For example, 18 bytes give 3 boxes.
        return vals.length / 6;
    }

    @Override
    public int minRaw(int index, int dim) {
        // 6 * index picks the box and dim << 1 picks the pair inside it, with min at the even
        // slot. For index 2, dim 2 this reads vals[16] (min z), and max z is vals[17]. The & 0xFF
        // makes the signed byte read as 0..255.
        return vals[6 * index + (dim << 1)] & 0xFF;
    }

    @Override
    public void minRaw(int index, int dim, int value) {
        // Only the low 8 bits are kept, so value must lie in 0..255. A value of 300 would be
        // stored as 44.
        vals[6 * index + (dim << 1)] = (byte) value;
    }

    @Override
    public int maxRaw(int index, int dim) {
        return vals[6 * index + (dim << 1) + 1] & 0xFF;
    }

    @Override
    public void maxRaw(int index, int dim, int value) {
        vals[6 * index + (dim << 1) + 1] = (byte) value;
    }

    @Override
    public void fastCopy(CompressedAABBArray other, int fromInd, int toInd) {
        // Copies one box's six raw bytes with no rescaling, so the copy decodes against this
        // array's bounds, not those of other. If other is not a FloatByteCompressedAABBArray3,
        // the cast throws ClassCastException.
        System.arraycopy(((FloatByteCompressedAABBArray3) other).vals, fromInd * 6, vals, toInd * 6, 6);
    }

    /**
     * Resets every entry and then the inherited bounds. Java assigns vals only after super()
     * returns, so an earlier call from the superclass constructor sees it as null.
     */
    @Override
    public void clear() {
        if (vals != null) { // could happen in constructor
            for (int i = 0; i < length(); i++)
                clear(i);
        }
        super.clear();
    }

    @Override
    public String toString() {
        return super.toString() + " " + AABBArrays.toString(this);
    }

    ////// AABB

    @Override
    public boolean isValidBounds() {
        // This object is its own compression range, so each bound accessor maps onto the matching
        // inherited AABB3f method.
        return isValid();
    }

    @Override
    public double minBound(int dim) {
        return min(dim);
    }

    @Override
    public void minBound(int dim, double value) {
        min(dim, value);
    }

    @Override
    public double maxBound(int dim) {
        return max(dim);
    }

    @Override
    public void maxBound(int dim, double value) {
        max(dim, value);
    }

    @Override
    public boolean boundsContain(AABB aabb) {
        return contains(aabb);
    }

    @Override
    public boolean boundsContain(AABBArray aabbArray, int index) {
        return contains(aabbArray, index);
    }

    @Override
    public void setBounds(AABB aabb) {
        // Raw levels only have meaning against valid bounds. Invalid bounds therefore drop every
        // entry first and then reset the bounds themselves.
        if (aabb.isValid())
            CompressedAABBArrays.setBounds(this, aabb);
        else {
            AABBArrays.clearAll(this);
            super.clear();
        }
    }

    @Override
    public void enlargeBounds(AABB aabb) {
        CompressedAABBArrays.enlargeBounds(this, aabb);
    }

    @Override
    public void enlargeBounds(AABBArray aabbArray, int index) {
        CompressedAABBArrays.enlargeBounds(this, aabbArray, index);
    }

    ////// AABBArray

    //// AABB values

    @Override
    public double min(int index, int dim) {
        // The raw level is decoded using this object's current bounds in dim.
        return CompressedAABBArrays.decompress(this, dim, minRaw(index, dim));
    }

    @Override
    public double max(int index, int dim) {
        return CompressedAABBArrays.decompress(this, dim, maxRaw(index, dim));
    }

    //// implemented functions

    @Override
    public void enlarge(int index, AABB aabb) {
        CompressedAABBArrays.enlarge(this, index, aabb);
    }

    @Override
    public void enlarge(int index, AABBArray aabbArray, int ind2) {
        CompressedAABBArrays.enlarge(this, index, aabbArray, ind2);
    }

    @Override
    public boolean isValid(int index) {
        return CompressedAABBArrays.isValid(this, index);
    }

    @Override
    public final void clear(int index) {
        CompressedAABBArrays.clear(this, index);
    }

    @Override
    public void copy(int index, AABB aabb) {
        CompressedAABBArrays.copy(this, index, aabb);
    }

    @Override
    public void copy(int index, AABBArray aabbArray, int fromInd) {
        CompressedAABBArrays.copy(this, index, aabbArray, fromInd);
    }

    @Override
    public void copyRaw(int index, CompressedAABBArray aabbArray, int fromInd) {
        CompressedAABBArrays.copyRaw(this, index, aabbArray, fromInd);
    }

    @Override
    public boolean tightFit() {
        return CompressedAABBArrays.tightFit(this);
    }

    @Override
    public boolean contained(int index, AABB aabb) {
        return CompressedAABBArrays.contained(this, index, aabb);
    }

    @Override
    public boolean contains(int index, AABB aabb) {
        return CompressedAABBArrays.contains(this, index, aabb);
    }

    @Override
    public boolean contains(int index, AABBArray aabbArray, int ind2) {
        return CompressedAABBArrays.contains(this, index, aabbArray, ind2);
    }

    @Override
    public boolean intersects(int index, AABB aabb) {
        return CompressedAABBArrays.intersects(this, index, aabb);
    }

    @Override
    public boolean intersects(int index, AABBArray aabbArray, int ind2) {
        return CompressedAABBArrays.intersects(this, index, aabbArray, ind2);
    }

    @Override
    public boolean equals(int index, AABB aabb) {
        return CompressedAABBArrays.equals(this, index, aabb);
    }

    @Override
    public boolean equals(int index, AABBArray aabbArray, int ind2) {
        return CompressedAABBArrays.equals(this, index, aabbArray, ind2);
    }

    @Override
    public boolean equals(int index, AABB aabb, double eps) {
        // Tolerance comparisons go through AABBArrays, while the exact equals checks above use
        // CompressedAABBArrays.
        return AABBArrays.equals(this, index, aabb, eps);
    }

    @Override
    public boolean equals(int index, AABBArray aabbArray, int ind2, double eps) {
        return AABBArrays.equals(this, index, aabbArray, ind2, eps);
    }

    @Override
    public double center(int index, int dim) {
        return AABBArrays.center(this, index, dim);
    }

    @Override
    public double margin(int index) {
        return AABBArrays.margin(this, index);
    }

    @Override
    public double overlap(int index, AABB aabb) {
        return AABBArrays.overlap(this, index, aabb);
    }

    @Override
    public double distanceSquared(int index, AABB aabb) {
        return AABBArrays.distanceSquared(this, index, aabb);
    }

    @Override
    public double distanceSquared(int index, AABBArray aabbArray, int ind2) {
        return AABBArrays.distanceSquared(this, index, aabbArray, ind2);
    }

    @Override
    public double volume(int index) {
        return AABBArrays.volume(this, index);
    }

    @Override
    public double volumeAfterEnlarge(int index, AABB aabb) {
        return AABBArrays.volumeAfterEnlarge(this, index, aabb);
    }

    @Override
    public double volumeAfterEnlarge(int index, AABBArray aabbArray, int ind2) {
        return AABBArrays.volumeAfterEnlarge(this, index, aabbArray, ind2);
    }

    @Override
    public AABB get(int index) {
        return AABBArrays.get(this, index);
    }

    @Override
    public void copyTo(int index, AABB aabb) {
        AABBArrays.copyTo(this, index, aabb);
    }

    @Override
    public void enlargeTo(int index, AABB aabb) {
        AABBArrays.enlargeTo(this, index, aabb);
    }

    ////// CompressedAABBArray

    @Override
    public long getRawAABB(AABB aabb) { 
        return CompressedAABBArrays.getRawAABB(this, aabb);
    }

    @Override
    public long getRawAABB(int index) {
        return CompressedAABBArrays.getRawAABB(this, index);
    }

    @Override
    public boolean contained(int index, long rawAABB) {
        return CompressedAABBArrays.contained(this, index, rawAABB);
    }

    @Override
    public boolean contains(int index, long rawAABB) {
        return CompressedAABBArrays.contains(this, index, rawAABB);
    }

    @Override
    public boolean intersects(int index, long rawAABB) {
        return CompressedAABBArrays.intersects(this, index, rawAABB);
    }

    @Override
    public double volumeAfterEnlarge(int index, long rawAABB) {
        return CompressedAABBArrays.volumeAfterEnlarge(this, index, rawAABB);
    }

}
