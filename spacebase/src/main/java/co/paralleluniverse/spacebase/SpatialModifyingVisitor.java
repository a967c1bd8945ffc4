package co.paralleluniverse.spacebase;

/**
 * Gets each matching element as an ElementUpdater, then done() once at the end.
 */
public interface SpatialModifyingVisitor<T> {
    void visit(ElementUpdater<T> entry);

    void done();
}
