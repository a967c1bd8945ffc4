package co.paralleluniverse.spacebase;

/**
 * An axis-aligned box in 2 or 3 dimensions. A cleared box is empty and invalid: its min is +inf
 * and its max -inf in every dimension, so enlarging it by a box yields that box.
 */
public abstract class AABB implements java.io.Serializable {
    /**
     * An empty, invalid double box, ready to be enlarged.
     */
    public static MutableAABB create(int dims) {
        return MutableAABB.createD(dims);
    }

    public static MutableAABB create(double minX, double maxX, double minY, double maxY) {
        return new AABB2(minX, maxX, minY, maxY);
    }

    public static MutableAABB create(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        return new AABB3(minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * A copy of the same precision and dimensions.
     */
    public static MutableAABB dup(AABB aabb) {
        final MutableAABB copy = aabb.isDouble() ? MutableAABB.createD(aabb.dims()) : MutableAABB.createF(aabb.dims());
        copy.copy(aabb);
        return copy;
    }

    public abstract int dims();

    public abstract boolean isDouble();

    public abstract double min(int dim);

    public abstract double max(int dim);

    /**
     * Makes the box empty and invalid.
     */
    public abstract void clear();

    /**
     * Grows this box to the union of itself and aabb.
     */
    public abstract void enlarge(AABB aabb);

    public boolean isValid() {
        for (int d = 0; d < dims(); d++) {
            if (!(min(d) <= max(d)))
                return false;
        }
        return true;
    }

    public boolean contains(AABB aabb) {
        for (int d = 0; d < dims(); d++) {
            if (min(d) > aabb.min(d) || aabb.max(d) > max(d))
                return false;
        }
        return true;
    }

    /**
     * Whether this box contains entry index of arr. An invalid entry is empty, so it is contained.
     */
    public boolean contains(AABBArray arr, int index) {
        if (!arr.isValid(index))
            return true;
        for (int d = 0; d < dims(); d++) {
            if (min(d) > arr.min(index, d) || arr.max(index, d) > max(d))
                return false;
        }
        return true;
    }

    public boolean intersects(AABB aabb) {
        for (int d = 0; d < dims(); d++) {
            if (min(d) > aabb.max(d) || aabb.min(d) > max(d))
                return false;
        }
        return true;
    }

    /**
     * Equal by value: the same dimensions and the same bounds, whatever the precision.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof AABB))
            return false;
        final AABB other = (AABB) obj;
        if (other.dims() != dims())
            return false;
        for (int d = 0; d < dims(); d++) {
            if (Double.compare(min(d), other.min(d)) != 0 || Double.compare(max(d), other.max(d)) != 0)
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = dims();
        for (int d = 0; d < dims(); d++)
            h = 31 * (31 * h + Double.hashCode(min(d))) + Double.hashCode(max(d));
        return h;
    }

    @Override
    public String toString() {
        if (!isValid())
            return "AABB[invalid]";
        final StringBuilder sb = new StringBuilder("AABB[");
        for (int d = 0; d < dims(); d++)
            sb.append(d > 0 ? ", " : "").append(min(d)).append("..").append(max(d));
        return sb.append(']').toString();
    }
}
