/*
 * Static helpers check, clear, copy and enlarge one entry of a FloatAABBArray. Every double bound
 * is narrowed through down for mins and up for maxes before being stored, and an invalid source
 * clears the entry in copy but is ignored in enlarge.
 */
package co.paralleluniverse.spacebase;

/**
 * Writes to FloatAABBArray entries. Doubles narrow outward (min down, max up), so a stored entry
 * always contains the box written. A cleared entry holds +inf..-inf in every dimension.
 */
final class FloatAABBArrays {
    private FloatAABBArrays() {
    }

    /**
     * The largest float not above v.
     */
    static float down(double v) {
        // The cast rounds to nearest, which can land above v. For v = 0.1 the float is slightly
        // above 0.1, so the next float below it is returned. For v = 1e300 the cast gives +inf,
        // which steps down to Float.MAX_VALUE.
        final float f = (float) v;
        return f > v ? Math.nextDown(f) : f;
    }

    /**
     * The smallest float not below v.
     */
    static float up(double v) {
        // Mirror of down: for v = 0.1 the cast already lies above v and is returned unchanged. A
        // NaN fails both comparisons here and in down, so it passes through as NaN.
        final float f = (float) v;
        return f < v ? Math.nextUp(f) : f;
    }

    static boolean isValid(FloatAABBArray a, int index) {
        for (int d = 0; d < a.dims(); d++) {
            // Stored floats widen to double for this test, and a NaN bound or a cleared entry
            // makes it false.
            if (!(a.min(index, d) <= a.max(index, d)))
                return false;
        }
        return true;
    }

    static void clear(FloatAABBArray a, int index) {
        for (int d = 0; d < a.dims(); d++) {
            a.min(index, d, Float.POSITIVE_INFINITY);
            a.max(index, d, Float.NEGATIVE_INFINITY);
        }
    }

    static void copy(FloatAABBArray a, int index, AABB aabb) {
        if (!aabb.isValid()) {
            clear(a, index);
            return;
        }
        for (int d = 0; d < a.dims(); d++) {
            // Rounding min down and max up keeps the stored entry no smaller than the source box
            // in any dimension.
            a.min(index, d, down(aabb.min(d)));
            a.max(index, d, up(aabb.max(d)));
        }
    }

    static void copy(FloatAABBArray a, int index, AABBArray b, int fromInd) {
        if (!b.isValid(fromInd)) {
            clear(a, index);
            return;
        }
        for (int d = 0; d < a.dims(); d++) {
            a.min(index, d, down(b.min(fromInd, d)));
            a.max(index, d, up(b.max(fromInd, d)));
        }
    }

    static void enlarge(FloatAABBArray a, int index, AABB aabb) {
        if (!aabb.isValid())
            return;
        for (int d = 0; d < a.dims(); d++) {
            // The test uses the exact double, and down moves the stored value only further out, so
            // an enlarge never shrinks the entry.
            if (aabb.min(d) < a.min(index, d))
                a.min(index, d, down(aabb.min(d)));
            if (aabb.max(d) > a.max(index, d))
                a.max(index, d, up(aabb.max(d)));
        }
    }

    static void enlarge(FloatAABBArray a, int index, AABBArray b, int ind2) {
        if (!b.isValid(ind2))
            return;
        for (int d = 0; d < a.dims(); d++) {
            if (b.min(ind2, d) < a.min(index, d))
                a.min(index, d, down(b.min(ind2, d)));
            if (b.max(ind2, d) > a.max(index, d))
                a.max(index, d, up(b.max(ind2, d)));
        }
    }
}
