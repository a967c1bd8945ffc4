/*
 * Stores a fixed number of two-dimensional axis-aligned boxes in one flat double array, four
 * values per box (min and max of dimension 0, then of dimension 1), while also being a single box
 * itself through AABB2. The min and max accessors do the index arithmetic; the other per-index
 * methods pass this array and the index on to static helpers in DoubleAABBArrays and AABBArrays.
 */
package co.paralleluniverse.spacebase;

public class DoubleAABBArray2 extends AABB2 implements DoubleAABBArray {
    /**
     * Backing store; for box i and dimension d the min sits at 4i + 2d and the max right after it.
     */
    private final double[] vals;

    /**
     * length counts boxes, not doubles; every box starts cleared.
     */
    public DoubleAABBArray2(int length) {
        this.vals = new double[4 * length];
        clear();
    }

    /**
     * Adopts vals as given and skips clear, so a clone keeps the values copied into it.
     */
    private DoubleAABBArray2(double[] vals) {
        this.vals = vals;
    }

    @Override
    public DoubleAABBArray2 clone() {
        // The whole backing array is copied, so the clone shares no storage with this object.
        final double[] valsClone = new double[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        final DoubleAABBArray2 clone = new DoubleAABBArray2(valsClone);
        clone.copy(this); // the inherited box
        return clone;
    }

    @Override
    public Object getArray() {
        // Returns the live backing array, so writes through it change these boxes directly.
        return vals;
    }

    @Override
    public int length() {
        // Shifting right by two divides by four, the number of values per box.
        return vals.length >> 2;
    }

    @Override
    public double min(int index, int dim) {
        // Example: index 3, dim 1 reads slot 12 + 2 = 14, and max reads slot 15; dim must be 0 or
        // 1, since dim 2 would land on the next box's slots.
        return vals[(index << 2) + (dim << 1)];
    }

    @Override
    public void min(int index, int dim, double value) {
        vals[(index << 2) + (dim << 1)] = value;
    }

    @Override
    public double max(int index, int dim) {
        return vals[(index << 2) + (dim << 1) + 1];
    }

    @Override
    public void max(int index, int dim, double value) {
        vals[(index << 2) + (dim << 1) + 1] = value;
    }

    /**
     * Clears each stored box, then the inherited box.
     */
    @Override
    public void clear() {
        if (vals != null) { // may be called by the superclass constructor before `vals` is initialized
            for (int i = 0; i < length(); i++)
                clear(i);
        }
        super.clear();
    }

    @Override
    public String toString() {
        return super.toString() + ' ' + AABBArrays.toString(this);
    }

    /**
     * isValid, clear, copy and enlarge per index go to DoubleAABBArrays; the per-index queries
     * from contained onward go to AABBArrays.
     */
    @Override
    public boolean isValid(int index) {
        return DoubleAABBArrays.isValid(this, index);
    }

    @Override
    public void clear(int index) {
        DoubleAABBArrays.clear(this, index);
    }

    @Override
    public void copy(int index, AABB aabb) {
        DoubleAABBArrays.copy(this, index, aabb);
    }

    /**
     * The AABBArray overloads take a second index, naming a slot in the other array.
     */
    @Override
    public void copy(int index, AABBArray aabbArray, int fromInd) {
        DoubleAABBArrays.copy(this, index, aabbArray, fromInd);
    }

    @Override
    public void enlarge(int index, AABB aabb) {
        DoubleAABBArrays.enlarge(this, index, aabb);
    }

    @Override
    public void enlarge(int index, AABBArray aabbArray, int ind2) {
        DoubleAABBArrays.enlarge(this, index, aabbArray, ind2);
    }

    @Override
    public boolean contained(int index, AABB aabb) {
        return AABBArrays.contained(this, index, aabb);
    }

    @Override
    public double center(int index, int dim) {
        return AABBArrays.center(this, index, dim);
    }

    @Override
    public boolean contains(int index, AABB aabb) {
        return AABBArrays.contains(this, index, aabb);
    }

    @Override
    public boolean contains(int index, AABBArray aabbArray, int ind2) {
        return AABBArrays.contains(this, index, aabbArray, ind2);
    }

    @Override
    public void copyTo(int index, AABB aabb) {
        AABBArrays.copyTo(this, index, aabb);
    }

    @Override
    public void enlargeTo(int index, AABB aabb) {
        AABBArrays.enlargeTo(this, index, aabb);
    }

    /**
     * These equals overloads compare one slot and do not override Object.equals; the eps forms
     * pass a tolerance through.
     */
    @Override
    public boolean equals(int index, AABB o, double eps) {
        return AABBArrays.equals(this, index, o, eps);
    }

    @Override
    public boolean equals(int index, AABB aabb) {
        return AABBArrays.equals(this, index, aabb);
    }

    @Override
    public boolean equals(int index, AABBArray a, int ind2, double eps) {
        return AABBArrays.equals(this, index, a, ind2, eps);
    }

    @Override
    public boolean equals(int index, AABBArray a, int ind2) {
        return AABBArrays.equals(this, index, a, ind2);
    }

    @Override
    public AABB get(int index) {
        return AABBArrays.get(this, index);
    }

    @Override
    public boolean intersects(int index, AABB aabb) {
        return AABBArrays.intersects(this, index, aabb);
    }

    @Override
    public boolean intersects(int index, AABBArray aabbArray, int ind2) {
        return AABBArrays.intersects(this, index, aabbArray, ind2);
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

    /**
     * Like the other two-array forms, ind2 picks the slot in aabbArray.
     */
    @Override
    public double volumeAfterEnlarge(int index, AABBArray aabbArray, int ind2) {
        return AABBArrays.volumeAfterEnlarge(this, index, aabbArray, ind2);
    }
}
