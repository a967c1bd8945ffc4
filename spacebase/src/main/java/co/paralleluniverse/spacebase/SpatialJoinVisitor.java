package co.paralleluniverse.spacebase;

/**
 * Gets each pair of elements a join query accepts.
 */
public interface SpatialJoinVisitor<T1, T2> {
    void visit(T1 elem1, SpatialToken token1, T2 elem2, SpatialToken token2);
}
