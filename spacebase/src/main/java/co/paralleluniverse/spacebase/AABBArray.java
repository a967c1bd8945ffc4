package co.paralleluniverse.spacebase;

/**
 * A fixed-length array of boxes. Every implementation is also a MutableAABB, its own box, and
 * clear() resets all entries and that box. An entry that was cleared is invalid (empty).
 */
public interface AABBArray {
    AABBArray clone();

    int length();

    int dims();

    boolean isDouble();

    default boolean isCompressed() {
        return false;
    }

    /**
     * The backing double[], float[] or byte[], holding min and max per dimension per entry.
     */
    Object getArray();

    void clear();

    double min(int index, int dim);

    double max(int index, int dim);

    boolean isValid(int index);

    void clear(int index);

    void copy(int index, AABB aabb);

    void copy(int index, AABBArray aabbArray, int fromInd);

    void enlarge(int index, AABB aabb);

    void enlarge(int index, AABBArray aabbArray, int ind2);

    /**
     * Whether entry index lies inside aabb.
     */
    boolean contained(int index, AABB aabb);

    double center(int index, int dim);

    /**
     * Whether entry index contains aabb.
     */
    boolean contains(int index, AABB aabb);

    boolean contains(int index, AABBArray aabbArray, int ind2);

    /**
     * Writes entry index into dst.
     */
    void copyTo(int index, AABB dst);

    /**
     * Grows dst to include entry index.
     */
    void enlargeTo(int index, AABB dst);

    boolean equals(int index, AABB aabb, double eps);

    boolean equals(int index, AABB aabb);

    boolean equals(int index, AABBArray aabbArray, int ind2, double eps);

    boolean equals(int index, AABBArray aabbArray, int ind2);

    /**
     * A new copy of entry index.
     */
    AABB get(int index);

    boolean intersects(int index, AABB aabb);

    boolean intersects(int index, AABBArray aabbArray, int ind2);

    double margin(int index);

    /**
     * The volume of the intersection of entry index and aabb.
     */
    double overlap(int index, AABB aabb);

    /**
     * The squared distance between the nearest points of entry index and aabb; 0 if they meet.
     */
    double distanceSquared(int index, AABB aabb);

    double distanceSquared(int index, AABBArray aabbArray, int ind2);

    double volume(int index);

    double volumeAfterEnlarge(int index, AABB aabb);

    double volumeAfterEnlarge(int index, AABBArray aabbArray, int ind2);
}
