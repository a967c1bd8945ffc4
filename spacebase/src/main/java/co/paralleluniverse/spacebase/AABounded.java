package co.paralleluniverse.spacebase;

/**
 * Anything with a bounding box; a null box means unbounded.
 */
public interface AABounded {
    AABB getAABB();
}
