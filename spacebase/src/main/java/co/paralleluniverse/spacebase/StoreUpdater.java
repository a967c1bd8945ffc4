/*
 * Insert, move and remove operations on stored elements, keyed by tokens.
 */
package co.paralleluniverse.spacebase;

public interface StoreUpdater<T> {
    SpatialToken insert(T elem, AABB bounds);

    void update(SpatialToken token, AABB newBounds);

    void delete(SpatialToken token);
}
