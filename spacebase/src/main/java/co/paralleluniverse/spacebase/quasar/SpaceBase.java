package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.quasar.DBase;
import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;
import co.paralleluniverse.spacebase.ElementAndBounds;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialJoinVisitor;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialVisitor;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Spatial database.
 *
 * @param <T> the element type
 *
 */
public interface SpaceBase<T> extends DBase<T> {
    /**
     * Returns the name of this set.
     *
     */
    String getName();

    /**
     * Sets the current fiber's asynchronous preference.
     * If the fiber is synchronous (the default), then all {@code SpaceBase} operations performed by it will block the fiber
     * until they compelete.
     * If set to asynchronous, all modifying operations on the {@code SpaceBase} (insert, update, delete, and chaneges made with the {@code updateForUpdate},
     * {@code queryForUpdate}) will not await completion of the transaction before returning, yet other operations (read-only queries, {@code readElement}, {@code writeElement})
     * will block until completion.
     *
     * @param asyncPreference whether the current fiber should now behave asynchronously.
     */
    void setCurrentStrandAsynchronous(boolean asyncPreference);

    /**
     * Tests whether the current fiber is set to asynchronous.
     *
     * @return true if the curent fiber's asynchronous preference is 'asynchronous', false otherwise.
     */
    boolean isCurrentStrandAsynchronous();

    /**
     * Default timeout, in milliseconds.
     */
    void setDefaultTimeoutMillis(long millis);

    long getDefaultTimeoutMillis();

    /**
     * Waits for all pending asynchronous operations (updates, inserts and deletes) on this view to finish.
     */
    void joinAllPendingOperations() throws InterruptedException, SuspendExecution;

    /**
     * May suspend, so call it from a fiber.
     */
    int size() throws SuspendExecution;

    /**
     * Returns {@code true} if this view contains a mapping for the specified entry.
     *
     * @param token the token identifying the entry
     * @return {@code true} if this set contains a mapping for the specified entry
     */
    boolean contains(SpatialToken token);

    /**
     * Returns the bounding box of an entry in this set.
     *
     * @param token the token identifying the entry
     * @return the bounding box of the entry or {@code null} if this map contains no mapping for the key.
     */
    AABB getBounds(SpatialToken token);

    /**
     * Deprecated. Returns the element together with its bounds.
     */
    @Deprecated
    ElementAndBounds<T> getElement(SpatialToken token);

    /**
     * Associates a bounding box with an element and inserts them into this set, returning a token to access them in the future.
     * The order of insertion of elements with identical bounding boxes is undefined and may differ between separate runs of the application.
     *
     * @param elem the element
     * @param bounds the element's bounding box
     * @return the token associated with the element and its bounding box
     */
    SpatialToken insert(T elem, AABB bounds) throws SuspendExecution;

    /**
     * Inserts a Transactional element. Like the plain insert it may suspend, and it returns the
     * new token.
     */
    SpatialToken insert(Transactional<? extends T> elem, AABB bounds) throws SuspendExecution;

    /**
     * Removes the bounding box and the element associated with the given token in this set.
     *
     * @param token the token identifying the entry
     * @return a {@link Sync} object that can be used to wait for the operation to complete.
     */
    Sync delete(SpatialToken token) throws SuspendExecution;

    /**
     * Associates a new bounding box with an existing token in this set.
     * The order of insertion of elements with identical bounding boxes is undefined and may differ between separate runs of the application.
     *
     * @param token the token identifying the entry
     * @param newBounds the element's new bounding box
     * @return a {@link Sync} object that can be used to wait for the operation to complete.
     */
    Sync update(SpatialToken token, AABB newBounds) throws SuspendExecution;

    /**
     * Finds an element in this view, using the given bounding box as a "hint" as to where to search
     * the tree instead of searching the entire tree (which can take a long time).
     * Typically this bounding box would be obtained from a previous {@link #getBounds(SpatialToken) getBounds(token)} invocation.
     * A search is performed using equality on the element's {@code equals} method.
     *
     * @param elem the element to search for
     * @param hint an AABB from a previous call to {@link #getBounds(SpatialToken) getBounds(token)}.
     * @return the {@code SpatialToken} that can be used to associate a new bounding box with this element if found,
     * or {@code null} if this bounding box did not contain this element.
     */
    SpatialToken find(T elem, AABB hint);

    // sync
    Element<T> readElement(SpatialToken token) throws InterruptedException, SuspendExecution;

    /**
     * Timed variant: throws TimeoutException if the element is not obtained in time. Close the
     * returned Element to end the transaction. close() may suspend.
     */
    Element<T> readElement(SpatialToken token, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Like readElement, but for writing. Per Element's contract the access is exclusive until
     * close().
     */
    Element<T> writeElement(SpatialToken token) throws InterruptedException, SuspendExecution;

    Element<T> writeElement(SpatialToken token, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Not the same as update(token, newBounds), which returns a Sync. This one waits and returns
     * an updater for one element, which must be closed.
     */
    ElementUpdater1<T> update(SpatialToken token) throws InterruptedException, SuspendExecution;

    /**
     * Timed form of update(token). Throws TimeoutException if the updater is not obtained in time.
     */
    ElementUpdater1<T> update(SpatialToken token, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Blocking query. The ResultSet holds the matches and must be closed to release them.
     */
    ResultSet<T> query(SpatialQuery<? super T> query) throws InterruptedException, SuspendExecution;

    /**
     * Timed form of query(query). Throws TimeoutException when the wait runs out.
     */
    ResultSet<T> query(SpatialQuery<? super T> query, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Queries for the purpose of reading some elements and writing others.
     *
     * @param readQuery the query whose results will be locked for reading (all elements that match the query <b>that were not also found using {@code updateQuery}</b>).
     * @param updateQuery the query whose results will be locked for reading and writing (all elements that match the query if {@code readForUpdate == false}, all elements that <b>were not already found using {@code readQuery}</b> otherwise).
     * @param readForUpdate see description of {@code readQuery} and {@code updateQuery}.
     * @return (1) an exclusive read lock on the union of {@code readQuery} and {@code updateQuery} (if {@code readForUpdate == false}), or<br>
     *         (2) an exclusive read lock on {@code readQuery} result set and an exclusive write lock on the {@code updateQuery} result set.
     */
    ResultSet<T> queryForUpdate(SpatialQuery<? super T> readQuery, SpatialQuery<? super T> updateQuery, boolean readForUpdate) throws InterruptedException, SuspendExecution;

    /**
     * Queries for the purpose of reading some elements and writing others.
     *
     * @param readQuery the query whose results will be locked for reading (all elements that match the query <b>that were not also found using {@code updateQuery}</b>).
     * @param updateQuery the query whose results will be locked for reading and writing (all elements that match the query if {@code readForUpdate == false}, all elements that <b>were not already found using {@code readQuery}</b> otherwise).
     * @param readForUpdate see description of {@code readQuery} and {@code updateQuery}.
     * @param timeout the maximum amount of time to wait.
     * @param unit the time unit of the {@code timeout} argument.
     * @return (1) an exclusive read lock on the union of {@code readQuery} and {@code updateQuery} (if {@code readForUpdate == false}), or<br>
     *         (2) an exclusive read lock on {@code readQuery} result set and an exclusive write lock on the {@code updateQuery} result set.
     * @throws java.util.concurrent.TimeoutException
     */
    ResultSet<T> queryForUpdate(SpatialQuery<? super T> readQuery, SpatialQuery<? super T> updateQuery, boolean readForUpdate, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Blocking transaction over the elements matched by a bounded query. The ResultSet must be
     * closed.
     */
    ResultSet < T> transaction(BoundedSpatialQuery<? super T> query) throws InterruptedException, SuspendExecution;

    /**
     * Timed form of transaction(query). Throws TimeoutException when the wait runs out.
     */
    ResultSet<T> transaction(BoundedSpatialQuery<? super T> query, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Returns a store updater for insert, update and delete in one transaction. Close it to commit
     * and release.
     */
    StoreUpdater1<T> transaction() throws InterruptedException, SuspendExecution;

    /**
     * Timed form of transaction(). Throws TimeoutException when the wait runs out.
     */
    StoreUpdater1<T> transaction(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution;

    /**
     * Queries the view asynchronously.
     *
     * @param query The query specifying which elements to return.
     * @param visitor a callback visitor that will be called for each element returned by the query.
     * @return a {@link Sync} object that can be used to wait for the operation to complete.
     */
    Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) throws SuspendExecution;

    /**
     * Queries the view for updating elements.
     *
     * @param query A spatial query that determines which elements will be retrieved. All elements that pass this query
     * will be passed to the visitor for possible modification.
     * @param visitor a callback visitor that will be called for each element returned by the query.
     * @return a {@link Sync} object that can be used to wait for the operation to complete.
     */
    Sync queryForUpdate(SpatialQuery<? super T> query, boolean lockForReadUpdate, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution;

    /**
     * Queries the view for updating elements.
     */
    Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution;

    /**
     * Visitor form of transaction(query). Returns a Sync instead of waiting for the result.
     */
    Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution;

    /**
     * Joins this store with itself. The visitor receives matching pairs, and the Sync tracks
     * completion.
     */
    Sync join(SpatialJoinQuery<? super T, ? super T> joinQuery, SpatialJoinVisitor<? super T, ? super T> visitor) throws SuspendExecution;

    /**
     * Same as the join above, with an extra query over the elements.
     */
    Sync join(SpatialQuery<Object> query, SpatialJoinQuery<? super T, ? super T> joinQuery, SpatialJoinVisitor<? super T, ? super T> visitor) throws SuspendExecution;

    <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> joinQuery, SpatialJoinVisitor<? super T, ? super T2> visitor) throws SuspendExecution;

    <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> query, SpatialJoinQuery<? super T, ? super T2> joinQuery, SpatialJoinVisitor<? super T, ? super T2> visitor) throws SuspendExecution;

    /**
     * Creates a collection for use with this store.
     */
    Collection<Object> createCollection();
}
