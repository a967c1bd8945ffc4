/*
 * Holds 2D boxes as four floats each in one array, next to a box of its own inherited from AABB2f.
 * Unlike the byte-compressed arrays, entries are stored directly and min and max never read that
 * box. Writes, validity and clearing go to FloatAABBArrays, while containment, intersection,
 * volume and distance queries go to the generic AABBArrays helpers.
 */
package co.paralleluniverse.spacebase;

public class FloatAABBArray2 extends AABB2f implements FloatAABBArray {
    /**
     * Entry i occupies floats 4*i to 4*i+3, with the min before the max for each dimension.
     */
    private final float[] vals; // min x, max x, min y, max y

    public FloatAABBArray2(int length) {
        // Two dimensions times a min and a max per entry; clear() then resets every slot and the
        // inherited box.
        vals = new float[2 * 2 * length];
        clear();
    }

    /**
     * Used only by clone: adopts the given array without clearing it.
     */
    private FloatAABBArray2(float[] vals) {
        this.vals = vals;
    }

    @Override
    public FloatAABBArray2 clone() {
        // Copies the floats into a new array and then the inherited box, so the clone does not
        // share storage with this object.
        final float[] valsClone = new float[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        final FloatAABBArray2 clone = new FloatAABBArray2(valsClone);
        clone.copy(this); // the inherited box
        return clone;
    }

    @Override
    public Object getArray() {
        // Returns the live backing array; writes through it change the entries directly.
        return vals;
    }

    @Override
    public int length() {
        // Four floats per entry, so a 40-element array holds 10 entries.
        return vals.length >> 2;
    }

    //////// AABBArray

    //// AABB values

    @Override
    public double min(int index, int dim) {
        // The offset is 4*index + 2*dim, so index 1, dim 0 reads element 4; the float widens to
        // double exactly.
        return vals[(index << 2) + (dim << 1)];
    }

    /**
     * Takes a float, so a double coordinate must be narrowed by the caller before it is stored
     * here.
     */
    @Override
    public void min(int index, int dim, float value) {
        vals[(index << 2) + (dim << 1)] = value;
    }

    @Override
    public double max(int index, int dim) {
        // The max follows its min, so index 1, dim 0 reads element 5.
        return vals[(index << 2) + (dim << 1) + 1];
    }

    @Override
    public void max(int index, int dim, float value) {
        vals[(index << 2) + (dim << 1) + 1] = value;
    }

    /**
     * Resets each slot and then the inherited box. The null guard covers a call from the AABB2f
     * constructor, made before vals is assigned.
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

    //// Generic implementation

    @Override
    public boolean isValid(int index) {
        // Validity, clearing, copy and enlarge go to FloatAABBArrays; the read-only queries from
        // contained onward go to AABBArrays.
        return FloatAABBArrays.isValid(this, index);
    }

    @Override
    public void clear(int index) {
        FloatAABBArrays.clear(this, index);
    }

    @Override
    public void copy(int index, AABB aabb) {
        FloatAABBArrays.copy(this, index, aabb);
    }

    @Override
    public void copy(int index, AABBArray aabbArray, int fromInd) {
        FloatAABBArrays.copy(this, index, aabbArray, fromInd);
    }

    @Override
    public void enlarge(int index, AABB aabb) {
        FloatAABBArrays.enlarge(this, index, aabb);
    }

    @Override
    public void enlarge(int index, AABBArray aabbArray, int ind2) {
        FloatAABBArrays.enlarge(this, index, aabbArray, ind2);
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

    @Override
    public boolean equals(int index, AABB aabb, double eps) {
        return AABBArrays.equals(this, index, aabb, eps);
    }

    @Override
    public boolean equals(int index, AABB aabb) {
        return AABBArrays.equals(this, index, aabb);
    }

    @Override
    public boolean equals(int index, AABBArray aabbArray, int ind2, double eps) {
        return AABBArrays.equals(this, index, aabbArray, ind2, eps);
    }

    @Override
    public boolean equals(int index, AABBArray aabbArray, int ind2) {
        return AABBArrays.equals(this, index, aabbArray, ind2);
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

    @Override
    public double volumeAfterEnlarge(int index, AABBArray aabbArray, int ind2) {
        return AABBArrays.volumeAfterEnlarge(this, index, aabbArray, ind2);
    }

}
