package co.paralleluniverse.spacebase;

/**
 * Decides which pairs of containers may hold matching pairs, and which pairs of elements match.
 */
public interface SpatialJoinQuery<T1, T2> {
    boolean queryContainers(AABB aabb1, AABB aabb2);

    boolean queryElements(AABB aabb1, T1 elem1, AABB aabb2, T2 elem2);
}
