package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.spacebase.ElementUpdater;

import java.util.Set;

/**
 * Result of {@link SpaceBase#query(co.paralleluniverse.spacebase.SpatialQuery) } and {@link SpaceBase#queryForUpdate(co.paralleluniverse.spacebase.SpatialQuery, co.paralleluniverse.spacebase.SpatialQuery, boolean) }
 * operations.
 * Can be used to exclusively read or write a number of elements in the view simultaneously.
 *
 * @param <T> the element type
 */
public class ResultSet<T> extends TransactionCloseable {
    /**
     * Stored as passed. The getters return these same instances.
     */
    private final Set<T> resultReadOnly;
    private final Set<ElementUpdater<T>> resultForUpdate;

    /*package*/ ResultSet(Set<T> resultReadOnly, Set<ElementUpdater<T>> resultForUpdate, AsyncSpatialSetVisitor<T> asyncOp) {
        super(asyncOp);
        this.resultReadOnly = resultReadOnly;
        this.resultForUpdate = resultForUpdate;
    }

    /**
     * Returns the result of a query-for-read operation, or the query-for-read portion of a
     * {@link SpaceBase#queryForUpdate(co.paralleluniverse.spacebase.SpatialQuery, co.paralleluniverse.spacebase.SpatialQuery, boolean) } operation.
     */
    public Set<T> getResultReadOnly() {
        return resultReadOnly;
    }

    /**
     * Returns the result of the query-for-update portion of a {@link SpaceBase#queryForUpdate(co.paralleluniverse.spacebase.SpatialQuery, co.paralleluniverse.spacebase.SpatialQuery, boolean) } operation.
     */
    public Set<ElementUpdater<T>> getResultForUpdate() {
        return resultForUpdate;
    }
}
