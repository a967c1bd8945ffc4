/*
 * Wraps one RTree and passes calls on to it. Modifying calls, queries, transactions and joins go
 * through perhapsJoin, which waits for the operation unless the calling thread has set its async
 * flag. The flag sits in a ThreadLocal, so each thread picks its own mode, and a thread that never
 * set it runs synchronously. size, readElement and writeElement always wait, whatever the flag.
 * contains, getBounds, getElement and find return the tree's answer directly. Joins with a second
 * store reach that store's tree through validateRTree.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.api.Sync;
import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.tree.ElementVisitor;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The thread API over an RTree. A modifying call waits for its operation unless the current
 * thread is asynchronous; a failure of the operation is thrown by the call, or by its Sync.
 */
class SpaceBaseImpl<T> implements SpaceBase<T> {
    private final RTree<T, ?> tree;
    /**
     * Null for any thread that never called setCurrentThreadAsynchronous, which counts as false;
     * one thread's setting never changes another thread's mode.
     */
    private final ThreadLocal<Boolean> async = new ThreadLocal<Boolean>();

    SpaceBaseImpl(RTree<T, ?> tree) {
        this.tree = tree;
    }

    /**
     * The tree returns the quasar-level Sync, and the cast assumes the same object is also the API
     * Sync. In synchronous mode this blocks in join until the operation ends. An interrupt sets
     * the thread's interrupt flag again and comes out as an unchecked RuntimeException, because
     * the interface methods declare no checked exceptions.
     */
    private Sync perhapsJoin(co.paralleluniverse.db.quasar.Sync s) {
        final Sync sync = (Sync) s;
        if (!isCurrentThreadAsynchronous()) {
            try {
                sync.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        return sync;
    }

    /**
     * Follows the same waiting rule for inserts, where the returned token is also the handle to
     * wait on; in asynchronous mode the token comes back without waiting.
     */
    private SpatialToken perhapsJoin(SpatialToken token) {
        if (!isCurrentThreadAsynchronous()) {
            try {
                token.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        return token;
    }

    /**
     * A join across two stores needs the other one's tree; the name is for the error message.
     */
    private static <T2> RTree<T2, ?> validateRTree(SpaceBase<T2> spaceBase, String name) {
        // Only a SpaceBaseImpl has an RTree to reach, so any other implementation is rejected
        // before work starts.
        if (!(spaceBase instanceof SpaceBaseImpl))
            throw new IllegalArgumentException("Argument " + name + " is not a compatible SpaceBase");
        return ((SpaceBaseImpl<T2>) spaceBase).tree;
    }

    @Override
    public void shutdown() {
        // Pending work is drained first, so MBeans are unregistered only once the scheduler is
        // idle. If the wait is interrupted, the flag is set again and unregistering still goes
        // ahead, without the wait having finished.
        try {
            joinAllPendingOperations();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        tree.unregisterMBeans();
    }

    @Override
    public String getName() {
        return tree.getName();
    }

    @Override
    public void setCurrentThreadAsynchronous(boolean value) {
        async.set(value);
    }

    @Override
    public boolean isCurrentThreadAsynchronous() {
        // Boolean.TRUE.equals turns the null of an unset ThreadLocal into false, avoiding an
        // unboxing NullPointerException.
        return Boolean.TRUE.equals(async.get());
    }

    @Override
    public void joinAllPendingOperations() throws InterruptedException {
        // Waits on the tree's scheduler as a whole, not just on the operations this thread issued.
        tree.getScheduler().awaitIdle();
    }

    @Override
    public int size() {
        // The tree writes its count into the counter; joining before get makes the value final, so
        // size blocks even on an asynchronous thread.
        final AtomicInteger counter = new AtomicInteger();
        tree.size(counter).join();
        return counter.get();
    }

    @Override
    public boolean contains(SpatialToken token) {
        return tree.contains(token);
    }

    @Override
    public AABB getBounds(SpatialToken token) {
        return tree.getBounds(token);
    }

    @Override
    public void readElement(SpatialToken token, ElementVisitor<T> visitor) {
        // Joins whatever the async flag says, so the visitor has finished before this returns.
        tree.readElement(token, visitor).join();
    }

    @Override
    public void writeElement(SpatialToken token, ElementVisitor<T> visitor) {
        tree.writeElement(token, visitor).join();
    }

    @Override
    @Deprecated
    public ElementAndBounds<T> getElement(SpatialToken token) {
        return tree.getElement(token);
    }

    @Override
    public SpatialToken insert(T elem, AABB bounds) {
        return perhapsJoin(tree.insert(elem, bounds));
    }

    @Override
    public SpatialToken insert(Transactional<? extends T> elem, AABB bounds) {
        return perhapsJoin(tree.insert(elem, bounds));
    }

    @Override
    public Sync update(SpatialToken token, AABB newBounds) {
        return perhapsJoin(tree.update(token, newBounds));
    }

    @Override
    public Sync update(SpatialToken token, SpatialModifyingVisitor<T> visitor) {
        // RTree.sync turns the tree's result into the Sync that perhapsJoin takes.
        return perhapsJoin(RTree.sync(tree.update(token, visitor)));
    }

    @Override
    public Sync delete(SpatialToken token) {
        return perhapsJoin(tree.delete(token));
    }

    @Override
    public SpatialToken find(T elem, AABB bounds) {
        return tree.find(elem, bounds);
    }

    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) {
        return perhapsJoin(tree.query(query, visitor));
    }

    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor) {
        // The unchecked cast narrows the visitor to T for the tree's signature; the last argument
        // is passed as null.
        return perhapsJoin(RTree.sync(tree.query(query, (SpatialSetVisitor<T>) visitor, null)));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor) {
        return perhapsJoin(tree.queryForUpdate(query, atomic, visitor));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return perhapsJoin(tree.queryForUpdate(query, visitor));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> queryForRead, SpatialQuery<? super T> queryForUpdate, boolean readForUpdate, SpatialSetVisitor<? super T> visitor) {
        return perhapsJoin(RTree.sync(tree.queryForUpdate(queryForRead, queryForUpdate, readForUpdate, (SpatialSetVisitor<T>) visitor, null)));
    }

    @Override
    public Sync transaction(SpatialTransaction<? super T> transaction) {
        return perhapsJoin(RTree.sync(tree.transaction((SpatialTransaction<T>) transaction)));
    }

    @Override
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return perhapsJoin(tree.transaction(query, visitor));
    }

    @Override
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor) {
        return perhapsJoin(RTree.sync(tree.transaction(query, (SpatialSetVisitor<T>) visitor, null)));
    }

    @Override
    public Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return perhapsJoin(tree.join(query, visitor));
    }

    @Override
    public Sync join(SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return perhapsJoin(tree.join(region, query, visitor));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        // validateRTree throws IllegalArgumentException here, before any join work starts, when
        // other is not a SpaceBaseImpl.
        return perhapsJoin(tree.join(validateRTree(other, "other"), query, visitor));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        return perhapsJoin(tree.join(validateRTree(other, "other"), region, query, visitor));
    }

    @Override
    public Collection<Object> createCollection() {
        return tree.createCollection();
    }
}
