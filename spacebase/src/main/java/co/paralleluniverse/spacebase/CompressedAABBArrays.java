package co.paralleluniverse.spacebase;

/**
 * Operations on CompressedAABBArray entries. Each bound is a raw level 0..255 relative to the
 * array's bounds: level 0 decodes to the bounds' min, 255 to their max, and the levels between
 * are spaced evenly. Writes round outward (min down, max up, checked against the decoded value),
 * so an entry always reads back containing the box written. A cleared entry holds min 255, max 0.
 * <p>
 * A raw AABB packs one box's levels into a long, 16 bits per dimension: min in the low byte, max
 * in the next, dimension 0 lowest. The z levels are 0 in 2-D.
 * <p>
 * Changing the bounds re-expresses every valid entry against the new ones, again rounding
 * outward. Writing an entry the bounds do not contain first enlarges the bounds.
 */
public final class CompressedAABBArrays {
    private static final int MAX_RAW = 255;

    private CompressedAABBArrays() {
    }

    //////////// levels
    public static double decompress(CompressedAABBArray a, int dim, int raw) {
        return decompress(a.minBound(dim), a.maxBound(dim), raw);
    }

    private static double decompress(double lo, double hi, int raw) {
        if (raw <= 0)
            return lo;
        if (raw >= MAX_RAW)
            return hi;
        return lo + (hi - lo) * raw / MAX_RAW;
    }

    /**
     * The highest level that decodes to at most v.
     */
    private static int compressMin(double lo, double hi, double v) {
        if (!(v > lo))
            return 0;
        if (v >= hi)
            return MAX_RAW;
        int r = (int) ((v - lo) / (hi - lo) * MAX_RAW);
        while (r < MAX_RAW && decompress(lo, hi, r + 1) <= v)
            r++;
        while (r > 0 && decompress(lo, hi, r) > v)
            r--;
        return r;
    }

    /**
     * The lowest level that decodes to at least v.
     */
    private static int compressMax(double lo, double hi, double v) {
        if (!(v < hi))
            return MAX_RAW;
        if (v <= lo)
            return 0;
        int r = (int) Math.ceil((v - lo) / (hi - lo) * MAX_RAW);
        while (r > 0 && decompress(lo, hi, r - 1) >= v)
            r--;
        while (r < MAX_RAW && decompress(lo, hi, r) < v)
            r++;
        return r;
    }

    //////////// raw AABBs
    public static long rawAABB(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        return pack(pack(pack(0, 0, minX, maxX), 1, minY, maxY), 2, minZ, maxZ);
    }

    private static long pack(long raw, int dim, int min, int max) {
        return raw | (long) min << (dim << 4) | (long) max << ((dim << 4) + 8);
    }

    public static int minRawAABB(long raw, int dim) {
        return (int) (raw >>> (dim << 4)) & 0xFF;
    }

    public static int maxRawAABB(long raw, int dim) {
        return (int) (raw >>> ((dim << 4) + 8)) & 0xFF;
    }

    private static boolean isValidRaw(long raw) {
        return minRawAABB(raw, 0) <= maxRawAABB(raw, 0);
    }

    public static long getRawAABB(CompressedAABBArray a, int index) {
        long raw = 0;
        for (int d = 0; d < a.dims(); d++)
            raw = pack(raw, d, a.minRaw(index, d), a.maxRaw(index, d));
        return raw;
    }

    public static long getRawAABB(CompressedAABBArray a, AABB aabb) {
        long raw = 0;
        for (int d = 0; d < a.dims(); d++)
            raw = pack(raw, d, compressMin(a.minBound(d), a.maxBound(d), aabb.min(d)), compressMax(a.minBound(d), a.maxBound(d), aabb.max(d)));
        return raw;
    }

    /**
     * Entry ind2 of b in a's levels. Arrays with equal bounds share levels, so those are taken as
     * they are.
     */
    private static long getRawAABB(CompressedAABBArray a, AABBArray b, int ind2) {
        if (sameBounds(a, b))
            return getRawAABB((CompressedAABBArray) b, ind2);
        long raw = 0;
        for (int d = 0; d < a.dims(); d++)
            raw = pack(raw, d, compressMin(a.minBound(d), a.maxBound(d), b.min(ind2, d)), compressMax(a.minBound(d), a.maxBound(d), b.max(ind2, d)));
        return raw;
    }

    private static boolean sameBounds(CompressedAABBArray a, AABBArray b) {
        if (b == a)
            return true;
        if (!(b instanceof CompressedAABBArray))
            return false;
        final CompressedAABBArray c = (CompressedAABBArray) b;
        for (int d = 0; d < a.dims(); d++) {
            if (a.minBound(d) != c.minBound(d) || a.maxBound(d) != c.maxBound(d))
                return false;
        }
        return true;
    }

    private static long union(int dims, long raw1, long raw2) {
        if (!isValidRaw(raw1))
            return raw2;
        if (!isValidRaw(raw2))
            return raw1;
        long raw = 0;
        for (int d = 0; d < dims; d++)
            raw = pack(raw, d, Math.min(minRawAABB(raw1, d), minRawAABB(raw2, d)), Math.max(maxRawAABB(raw1, d), maxRawAABB(raw2, d)));
        return raw;
    }

    private static void setRaw(CompressedAABBArray a, int index, long raw) {
        for (int d = 0; d < a.dims(); d++) {
            a.minRaw(index, d, minRawAABB(raw, d));
            a.maxRaw(index, d, maxRawAABB(raw, d));
        }
    }

    private static int rawVolume(int dims, long raw) {
        if (!isValidRaw(raw))
            return 0;
        int v = 1;
        for (int d = 0; d < dims; d++)
            v *= maxRawAABB(raw, d) - minRawAABB(raw, d) + 1;
        return v;
    }

    /**
     * The volume in levels, counting both end levels, so a one-level box has volume 1.
     */
    public static int rawVolume(CompressedAABBArray a, int index) {
        return rawVolume(a.dims(), getRawAABB(a, index));
    }

    public static int rawVolumeAfterEnlarge(CompressedAABBArray a, int index, long raw) {
        return rawVolume(a.dims(), union(a.dims(), getRawAABB(a, index), raw));
    }

    /**
     * The decoded volume of a raw AABB.
     */
    public static double volume(CompressedAABBArray a, long raw) {
        if (!isValidRaw(raw))
            return 0;
        double v = 1;
        for (int d = 0; d < a.dims(); d++)
            v *= decompress(a, d, maxRawAABB(raw, d)) - decompress(a, d, minRawAABB(raw, d));
        return v;
    }

    public static double volumeAfterEnlarge(CompressedAABBArray a, int index, long raw) {
        return volume(a, union(a.dims(), getRawAABB(a, index), raw));
    }

    public static void enlarge(CompressedAABBArray a, int index, long raw) {
        setRaw(a, index, union(a.dims(), getRawAABB(a, index), raw));
    }

    public static boolean contained(CompressedAABBArray a, int index, long raw) {
        for (int d = 0; d < a.dims(); d++) {
            if (minRawAABB(raw, d) > a.minRaw(index, d) || a.maxRaw(index, d) > maxRawAABB(raw, d))
                return false;
        }
        return true;
    }

    public static boolean contains(CompressedAABBArray a, int index, long raw) {
        if (!isValid(a, index))
            return false;
        for (int d = 0; d < a.dims(); d++) {
            if (a.minRaw(index, d) > minRawAABB(raw, d) || maxRawAABB(raw, d) > a.maxRaw(index, d))
                return false;
        }
        return true;
    }

    public static boolean intersects(CompressedAABBArray a, int index, long raw) {
        if (!isValid(a, index) || !isValidRaw(raw))
            return false;
        for (int d = 0; d < a.dims(); d++) {
            if (a.minRaw(index, d) > maxRawAABB(raw, d) || minRawAABB(raw, d) > a.maxRaw(index, d))
                return false;
        }
        return true;
    }

    //////////// bounds
    public static void setBounds(CompressedAABBArray a, AABB aabb) {
        final boolean rescale = a.isValidBounds();
        for (int d = 0; d < a.dims(); d++)
            setBounds(a, d, aabb.min(d), aabb.max(d), rescale);
    }

    public static void enlargeBounds(CompressedAABBArray a, AABB aabb) {
        if (!aabb.isValid())
            return;
        final boolean rescale = a.isValidBounds();
        for (int d = 0; d < a.dims(); d++)
            setBounds(a, d, rescale ? Math.min(a.minBound(d), aabb.min(d)) : aabb.min(d), rescale ? Math.max(a.maxBound(d), aabb.max(d)) : aabb.max(d), rescale);
    }

    public static void enlargeBounds(CompressedAABBArray a, AABBArray b, int index) {
        if (!b.isValid(index))
            return;
        final boolean rescale = a.isValidBounds();
        for (int d = 0; d < a.dims(); d++)
            setBounds(a, d, rescale ? Math.min(a.minBound(d), b.min(index, d)) : b.min(index, d), rescale ? Math.max(a.maxBound(d), b.max(index, d)) : b.max(index, d), rescale);
    }

    /**
     * Sets the bounds in one dimension and, if rescale, re-expresses the valid entries against
     * them. Returns whether the stored bounds changed.
     */
    private static boolean setBounds(CompressedAABBArray a, int d, double min, double max, boolean rescale) {
        final double lo = a.minBound(d), hi = a.maxBound(d);
        a.minBound(d, min);
        a.maxBound(d, max);
        final double lo2 = a.minBound(d), hi2 = a.maxBound(d); // may differ from min, max in a float array
        if (lo == lo2 && hi == hi2)
            return false;
        for (int i = 0; rescale && i < a.length(); i++) {
            final int rmin = a.minRaw(i, d), rmax = a.maxRaw(i, d);
            if (rmin > rmax)
                continue; // cleared entry
            a.minRaw(i, d, compressMin(lo2, hi2, decompress(lo, hi, rmin)));
            a.maxRaw(i, d, compressMax(lo2, hi2, decompress(lo, hi, rmax)));
        }
        return true;
    }

    /**
     * Shrinks the bounds to the union of the valid entries; with none left, clears the array.
     * Returns whether the bounds changed.
     */
    public static boolean tightFit(CompressedAABBArray a) {
        if (!a.isValidBounds())
            return false;
        boolean any = false;
        for (int i = 0; i < a.length() && !any; i++)
            any = isValid(a, i);
        if (!any) {
            a.clear();
            return true;
        }
        boolean changed = false;
        for (int d = 0; d < a.dims(); d++) {
            int lo = MAX_RAW, hi = 0;
            for (int i = 0; i < a.length(); i++) {
                if (isValid(a, i)) {
                    lo = Math.min(lo, a.minRaw(i, d));
                    hi = Math.max(hi, a.maxRaw(i, d));
                }
            }
            if (lo > 0 || hi < MAX_RAW)
                changed |= setBounds(a, d, decompress(a, d, lo), decompress(a, d, hi), true);
        }
        return changed;
    }

    //////////// entries
    public static boolean isValid(CompressedAABBArray a, int index) {
        return a.minRaw(index, 0) <= a.maxRaw(index, 0);
    }

    public static void clear(CompressedAABBArray a, int index) {
        for (int d = 0; d < a.dims(); d++) {
            a.minRaw(index, d, MAX_RAW);
            a.maxRaw(index, d, 0);
        }
    }

    public static void copy(CompressedAABBArray a, int index, AABB aabb) {
        if (!aabb.isValid()) {
            clear(a, index);
            return;
        }
        if (!a.boundsContain(aabb))
            enlargeBounds(a, aabb);
        setRaw(a, index, getRawAABB(a, aabb));
    }

    public static void copy(CompressedAABBArray a, int index, AABBArray b, int fromInd) {
        if (!b.isValid(fromInd)) {
            clear(a, index);
            return;
        }
        if (!a.boundsContain(b, fromInd))
            enlargeBounds(a, b, fromInd);
        setRaw(a, index, getRawAABB(a, b, fromInd));
    }

    /**
     * Copies levels as they are; a and src must have equal bounds.
     */
    public static void copyRaw(CompressedAABBArray a, int index, CompressedAABBArray src, int fromInd) {
        for (int d = 0; d < a.dims(); d++) {
            a.minRaw(index, d, src.minRaw(fromInd, d));
            a.maxRaw(index, d, src.maxRaw(fromInd, d));
        }
    }

    public static void enlarge(CompressedAABBArray a, int index, AABB aabb) {
        if (!aabb.isValid())
            return;
        if (!a.boundsContain(aabb))
            enlargeBounds(a, aabb);
        enlarge(a, index, getRawAABB(a, aabb));
    }

    public static void enlarge(CompressedAABBArray a, int index, AABBArray b, int ind2) {
        if (!b.isValid(ind2))
            return;
        if (!a.boundsContain(b, ind2))
            enlargeBounds(a, b, ind2);
        enlarge(a, index, getRawAABB(a, b, ind2));
    }

    /**
     * An invalid entry is empty, so it lies inside anything.
     */
    public static boolean contained(CompressedAABBArray a, int index, AABB aabb) {
        return !isValid(a, index) || AABBArrays.contained(a, index, aabb);
    }

    public static boolean contains(CompressedAABBArray a, int index, AABB aabb) {
        return isValid(a, index) && AABBArrays.contains(a, index, aabb);
    }

    public static boolean contains(CompressedAABBArray a, int index, AABBArray b, int ind2) {
        return isValid(a, index) && (!b.isValid(ind2) || AABBArrays.contains(a, index, b, ind2));
    }

    public static boolean intersects(CompressedAABBArray a, int index, AABB aabb) {
        return isValid(a, index) && AABBArrays.intersects(a, index, aabb);
    }

    public static boolean intersects(CompressedAABBArray a, int index, AABBArray b, int ind2) {
        return isValid(a, index) && b.isValid(ind2) && AABBArrays.intersects(a, index, b, ind2);
    }

    /**
     * Whether entry index is what storing aabb would give: the same levels.
     */
    public static boolean equals(CompressedAABBArray a, int index, AABB aabb) {
        if (!aabb.isValid())
            return !isValid(a, index);
        return a.boundsContain(aabb) && getRawAABB(a, index) == getRawAABB(a, aabb);
    }

    public static boolean equals(CompressedAABBArray a, int index, AABBArray b, int ind2) {
        if (!b.isValid(ind2))
            return !isValid(a, index);
        return a.boundsContain(b, ind2) && getRawAABB(a, index) == getRawAABB(a, b, ind2);
    }
}
