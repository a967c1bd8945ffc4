/*
 * Static helpers check, clear, copy and enlarge one entry of a DoubleAABBArray, storing each
 * double exactly as given. An invalid source clears the target entry in copy but leaves it
 * unchanged in enlarge.
 */
package co.paralleluniverse.spacebase;

/**
 * Writes to DoubleAABBArray entries. A cleared entry holds +inf..-inf in every dimension, so
 * enlarging it by a box yields that box.
 */
final class DoubleAABBArrays {
    private DoubleAABBArrays() {
    }

    static boolean isValid(DoubleAABBArray a, int index) {
        for (int d = 0; d < a.dims(); d++) {
            // The negated test also fails on NaN, so an entry with a NaN bound counts as invalid,
            // as does a cleared +inf..-inf entry.
            if (!(a.min(index, d) <= a.max(index, d)))
                return false;
        }
        return true;
    }

    static void clear(DoubleAABBArray a, int index) {
        for (int d = 0; d < a.dims(); d++) {
            a.min(index, d, Double.POSITIVE_INFINITY);
            a.max(index, d, Double.NEGATIVE_INFINITY);
        }
    }

    static void copy(DoubleAABBArray a, int index, AABB aabb) {
        if (!aabb.isValid()) {
            // An invalid box is not copied bound by bound; the entry is put in the cleared state
            // instead.
            clear(a, index);
            return;
        }
        for (int d = 0; d < a.dims(); d++) {
            a.min(index, d, aabb.min(d));
            a.max(index, d, aabb.max(d));
        }
    }

    static void copy(DoubleAABBArray a, int index, AABBArray b, int fromInd) {
        if (!b.isValid(fromInd)) {
            clear(a, index);
            return;
        }
        for (int d = 0; d < a.dims(); d++) {
            a.min(index, d, b.min(fromInd, d));
            a.max(index, d, b.max(fromInd, d));
        }
    }

    static void enlarge(DoubleAABBArray a, int index, AABB aabb) {
        // Unlike copy, an invalid box here leaves the entry as it was rather than clearing it.
        if (!aabb.isValid())
            return;
        for (int d = 0; d < a.dims(); d++) {
            // Each dimension widens on its own: an entry of 0..2 enlarged by 1..5 keeps min 0,
            // since 1 is not below 0, and takes max 5.
            if (aabb.min(d) < a.min(index, d))
                a.min(index, d, aabb.min(d));
            if (aabb.max(d) > a.max(index, d))
                a.max(index, d, aabb.max(d));
        }
    }

    static void enlarge(DoubleAABBArray a, int index, AABBArray b, int ind2) {
        if (!b.isValid(ind2))
            return;
        for (int d = 0; d < a.dims(); d++) {
            // Same rule as the AABB overload, reading the source bounds from entry ind2 of b.
            if (b.min(ind2, d) < a.min(index, d))
                a.min(index, d, b.min(ind2, d));
            if (b.max(ind2, d) > a.max(index, d))
                a.max(index, d, b.max(ind2, d));
        }
    }
}
