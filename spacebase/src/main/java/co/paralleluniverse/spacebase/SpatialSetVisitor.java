package co.paralleluniverse.spacebase;

import java.util.Set;

/**
 * Gets all matching elements in one call: those read, and those given for update.
 */
public interface SpatialSetVisitor<T> {
    void visit(Set<T> resultReadOnly, Set<ElementUpdater<T>> resultForUpdate);
}
