package co.paralleluniverse.spacebase;

/**
 * A query that tests a node's child in place, without copying its bounds out.
 */
public interface FastSpatialQuery<T> extends SpatialQuery<T> {
    Result queryContainer(RNode node, int index);
}
