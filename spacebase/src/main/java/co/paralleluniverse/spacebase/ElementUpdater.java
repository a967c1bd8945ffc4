/*
 * Declares access to an element and its token, plus delete and update with new bounds.
 */
package co.paralleluniverse.spacebase;

public interface ElementUpdater<T> {
    T elem();

    SpatialToken token();

    void delete();

    void update(AABB newBounds);
}
