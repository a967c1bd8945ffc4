package co.paralleluniverse.spacebase;

/**
 * A source of boxes addressed by index. It is an AABBArray, so any array can be measured against
 * it (see AABBArray.distanceSquared(int, AABBArray, int)).
 */
public interface IndexedAABB extends AABBArray {
}
