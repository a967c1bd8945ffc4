/*
 * Implements the geometry of AABBArray entries using only length, dims, min, max and isValid, so
 * it works for any AABBArray. Each loop runs over the first array's dimensions and expects the
 * other box to have at least as many. Some methods check isValid first, and the others compare raw
 * bounds.
 */
package co.paralleluniverse.spacebase;

/**
 * Operations on AABBArray entries written against the getters alone, shared by all arrays.
 */
final class AABBArrays {
    private AABBArrays() {
    }

    static String toString(AABBArray a) {
        final StringBuilder sb = new StringBuilder("[");
        // Invalid entries print as '-', so a 2-D array holding one box and one cleared entry
        // prints as [0.0..1.0 2.0..3.0, -].
        for (int i = 0; i < a.length(); i++) {
            sb.append(i > 0 ? ", " : "");
            if (!a.isValid(i)) {
                sb.append('-');
                continue;
            }
            for (int d = 0; d < a.dims(); d++)
                sb.append(d > 0 ? " " : "").append(a.min(i, d)).append("..").append(a.max(i, d));
        }
        return sb.append(']').toString();
    }

    static void clearAll(AABBArray a) {
        for (int i = 0; i < a.length(); i++)
            a.clear(i);
    }

    static boolean contained(AABBArray a, int index, AABB aabb) {
        for (int d = 0; d < a.dims(); d++) {
            // Bounds that touch count as contained, so entry [1,2] lies inside [1,2].
            if (aabb.min(d) > a.min(index, d) || a.max(index, d) > aabb.max(d))
                return false;
        }
        return true;
    }

    static double center(AABBArray a, int index, int dim) {
        // The midpoint, for example (2 + 6) / 2 = 4 for bounds 2..6.
        return (a.min(index, dim) + a.max(index, dim)) / 2;
    }

    static boolean contains(AABBArray a, int index, AABB aabb) {
        for (int d = 0; d < a.dims(); d++) {
            if (a.min(index, d) > aabb.min(d) || aabb.max(d) > a.max(index, d))
                return false;
        }
        return true;
    }

    static boolean contains(AABBArray a, int index, AABBArray b, int ind2) {
        for (int d = 0; d < a.dims(); d++) {
            if (a.min(index, d) > b.min(ind2, d) || b.max(ind2, d) > a.max(index, d))
                return false;
        }
        return true;
    }

    static void copyTo(AABBArray a, int index, AABB dst) {
        // dst must be a MutableAABB or the cast throws. An invalid entry clears dst instead of
        // copying bounds.
        if (a.isValid(index))
            ((MutableAABB) dst).copy(a, index);
        else
            dst.clear();
    }

    static void enlargeTo(AABBArray a, int index, AABB dst) {
        // Each bound only grows, so enlarging [0,2] by entry [1,5] gives [0,5]. An invalid entry
        // leaves dst unchanged.
        if (!a.isValid(index))
            return;
        final MutableAABB m = (MutableAABB) dst;
        for (int d = 0; d < a.dims(); d++) {
            if (a.min(index, d) < m.min(d))
                m.min(d, a.min(index, d));
            if (a.max(index, d) > m.max(d))
                m.max(d, a.max(index, d));
        }
    }

    /**
     * Two invalid boxes are equal; an invalid and a valid one are not.
     */
    static boolean equals(AABBArray a, int index, AABB aabb, double eps) {
        if (!a.isValid(index) || !aabb.isValid())
            return a.isValid(index) == aabb.isValid();
        for (int d = 0; d < a.dims(); d++) {
            // eps bounds each difference: with eps 0.01, a min of 1.0 matches 1.005. The overloads
            // without eps pass 0, which requires exact bounds.
            if (Math.abs(a.min(index, d) - aabb.min(d)) > eps || Math.abs(a.max(index, d) - aabb.max(d)) > eps)
                return false;
        }
        return true;
    }

    static boolean equals(AABBArray a, int index, AABB aabb) {
        return equals(a, index, aabb, 0);
    }

    static boolean equals(AABBArray a, int index, AABBArray b, int ind2, double eps) {
        if (!a.isValid(index) || !b.isValid(ind2))
            return a.isValid(index) == b.isValid(ind2);
        for (int d = 0; d < a.dims(); d++) {
            if (Math.abs(a.min(index, d) - b.min(ind2, d)) > eps || Math.abs(a.max(index, d) - b.max(ind2, d)) > eps)
                return false;
        }
        return true;
    }

    static boolean equals(AABBArray a, int index, AABBArray b, int ind2) {
        return equals(a, index, b, ind2, 0);
    }

    static AABB get(AABBArray a, int index) {
        // The result is always a double box of the same dimensions, whatever the array's
        // precision.
        final MutableAABB aabb = AABB.create(a.dims());
        copyTo(a, index, aabb);
        return aabb;
    }

    static boolean intersects(AABBArray a, int index, AABB aabb) {
        for (int d = 0; d < a.dims(); d++) {
            // Touching boxes intersect: [0,1] and [1,2] share the point 1.
            if (a.min(index, d) > aabb.max(d) || aabb.min(d) > a.max(index, d))
                return false;
        }
        return true;
    }

    static boolean intersects(AABBArray a, int index, AABBArray b, int ind2) {
        for (int d = 0; d < a.dims(); d++) {
            if (a.min(index, d) > b.max(ind2, d) || b.min(ind2, d) > a.max(index, d))
                return false;
        }
        return true;
    }

    /**
     * The sum of the edge lengths; 0 for an invalid entry.
     */
    static double margin(AABBArray a, int index) {
        if (!a.isValid(index))
            return 0;
        double m = 0;
        // Example: a 2-D entry [0,3] x [0,1] has margin 3 + 1 = 4.
        for (int d = 0; d < a.dims(); d++)
            m += a.max(index, d) - a.min(index, d);
        return m;
    }

    static double overlap(AABBArray a, int index, AABB aabb) {
        double v = 1;
        // A disjoint dimension clamps to 0 and ends the loop. Example: entry [0,4] x [0,2] with
        // box [1,5] x [1,3] gives 3 * 1 = 3.
        for (int d = 0; d < a.dims() && v > 0; d++)
            v *= Math.max(0, Math.min(a.max(index, d), aabb.max(d)) - Math.max(a.min(index, d), aabb.min(d)));
        return v;
    }

    static double distanceSquared(AABBArray a, int index, AABB aabb) {
        double s = 0;
        for (int d = 0; d < a.dims(); d++) {
            // The per-dimension gap between the boxes, clamped to 0 where they overlap. Example:
            // entry [0,1] x [0,1] with box [4,5] x [-1,0.5] gives gaps 3 and 0, so 9.
            final double gap = Math.max(0, Math.max(aabb.min(d) - a.max(index, d), a.min(index, d) - aabb.max(d)));
            s += gap * gap;
        }
        return s;
    }

    static double distanceSquared(AABBArray a, int index, AABBArray b, int ind2) {
        double s = 0;
        for (int d = 0; d < a.dims(); d++) {
            final double gap = Math.max(0, Math.max(b.min(ind2, d) - a.max(index, d), a.min(index, d) - b.max(ind2, d)));
            s += gap * gap;
        }
        return s;
    }

    static double volume(AABBArray a, int index) {
        if (!a.isValid(index))
            return 0;
        double v = 1;
        for (int d = 0; d < a.dims(); d++)
            v *= a.max(index, d) - a.min(index, d);
        return v;
    }

    /**
     * The volume of the union box of entry index and aabb. An invalid side adds nothing.
     */
    static double volumeAfterEnlarge(AABBArray a, int index, AABB aabb) {
        if (!aabb.isValid())
            return volume(a, index);
        final boolean valid = a.isValid(index);
        double v = 1;
        for (int d = 0; d < a.dims(); d++)
            v *= valid ? Math.max(a.max(index, d), aabb.max(d)) - Math.min(a.min(index, d), aabb.min(d)) : aabb.max(d) - aabb.min(d);
        return v;
    }

    static double volumeAfterEnlarge(AABBArray a, int index, AABBArray b, int ind2) {
        // An invalid side is dropped and the other's volume returned. With both invalid, volume
        // gives 0.
        if (!b.isValid(ind2))
            return volume(a, index);
        if (!a.isValid(index))
            return volume(b, ind2);
        double v = 1;
        for (int d = 0; d < a.dims(); d++)
            v *= Math.max(a.max(index, d), b.max(ind2, d)) - Math.min(a.min(index, d), b.min(ind2, d));
        return v;
    }
}
