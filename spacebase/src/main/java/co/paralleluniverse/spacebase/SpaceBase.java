package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.api.Sync;
import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.tree.ElementVisitor;

import java.util.Collection;

/**
 * A spatial store reached from plain threads. Modifying calls return a Sync; unless the current
 * thread is asynchronous, they return after the operation completes.
 *
 * @param <T> the element type
 */
public interface SpaceBase<T> {
    void shutdown();

    String getName();

    void setCurrentThreadAsynchronous(boolean value);

    boolean isCurrentThreadAsynchronous();

    void joinAllPendingOperations() throws InterruptedException;

    int size();

    boolean contains(SpatialToken token);

    AABB getBounds(SpatialToken token);

    /**
     * Hands the element to the visitor under a shared lock.
     */
    void readElement(SpatialToken token, ElementVisitor<T> visitor);

    /**
     * Hands the element to the visitor under an exclusive lock.
     */
    void writeElement(SpatialToken token, ElementVisitor<T> visitor);

    @Deprecated
    ElementAndBounds<T> getElement(SpatialToken token);

    SpatialToken insert(T elem, AABB bounds);

    SpatialToken insert(Transactional<? extends T> elem, AABB bounds);

    Sync update(SpatialToken token, AABB newBounds);

    Sync update(SpatialToken token, SpatialModifyingVisitor<T> visitor);

    Sync delete(SpatialToken token);

    SpatialToken find(T elem, AABB bounds);

    Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor);

    Sync query(SpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor);

    Sync queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor);

    Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor);

    /**
     * Elements matching queryForRead are read and those matching queryForUpdate are given for
     * update; when readForUpdate is true the read set holds only elements not in the update set.
     */
    Sync queryForUpdate(SpatialQuery<? super T> queryForRead, SpatialQuery<? super T> queryForUpdate, boolean readForUpdate, SpatialSetVisitor<? super T> visitor);

    Sync transaction(SpatialTransaction<? super T> transaction);

    Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor);

    Sync transaction(BoundedSpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor);

    Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor);

    Sync join(SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor);

    <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor);

    <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor);

    Collection<Object> createCollection();
}
