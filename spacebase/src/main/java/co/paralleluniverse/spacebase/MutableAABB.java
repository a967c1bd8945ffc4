/*
 * A box whose bounds can be written one dimension at a time. It offers factories for 2- or
 * 3-dimensional boxes in float or double, copying from a box or an array slot, growing to cover
 * another box, and resetting to empty.
 */
package co.paralleluniverse.spacebase;

public abstract class MutableAABB extends AABB {
    /**
     * An empty, invalid box holding floats.
     */
    public static MutableAABB createF(int dims) {
        switch (dims) {
            case 2:
                return new AABB2f();
            case 3:
                return new AABB3f();
            default:
                throw new IllegalArgumentException("Only 2 or 3 dimensions are supported: " + dims);
        }
    }

    /**
     * An empty, invalid box holding doubles.
     */
    public static MutableAABB createD(int dims) {
        switch (dims) {
            case 2:
                return new AABB2();
            case 3:
                return new AABB3();
            default:
                throw new IllegalArgumentException("Only 2 or 3 dimensions are supported: " + dims);
        }
    }

    public abstract void min(int dim, double value);

    public abstract void max(int dim, double value);

    public void copy(AABB aabb) {
        assert aabb.dims() == dims();
        for (int d = 0; d < dims(); d++) {
            min(d, aabb.min(d));
            max(d, aabb.max(d));
        }
    }

    public void copy(AABBArray arr, int index) {
        assert arr.dims() == dims();
        for (int d = 0; d < dims(); d++) {
            min(d, arr.min(index, d));
            max(d, arr.max(index, d));
        }
    }

    @Override
    public void enlarge(AABB aabb) {
        // An invalid box is skipped, so enlarging never takes in its bounds; e.g. min 0, max 2
        // enlarged by min -1, max 1 gives min -1, max 2.
        if (!aabb.isValid())
            return;
        for (int d = 0; d < dims(); d++) {
            if (aabb.min(d) < min(d))
                min(d, aabb.min(d));
            if (aabb.max(d) > max(d))
                max(d, aabb.max(d));
        }
    }

    @Override
    public void clear() {
        // Positive-infinite mins and negative-infinite maxes mean that the first enlarge by a
        // valid box takes its bounds exactly, since every value is below +inf and above -inf.
        for (int d = 0; d < dims(); d++) {
            min(d, Double.POSITIVE_INFINITY);
            max(d, Double.NEGATIVE_INFINITY);
        }
    }
}
