package co.paralleluniverse.spacebase;

/**
 * Gets each element a query matches, then done() once at the end.
 */
public interface SpatialVisitor<T> {
    void visit(T elem, SpatialToken token);

    void done();
}
