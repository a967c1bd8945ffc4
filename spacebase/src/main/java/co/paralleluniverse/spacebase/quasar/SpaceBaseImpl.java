/*
 * Exposes an RTree as a SpaceBase, sending each call to the tree and choosing how the caller waits
 * for the result. Counting and bounds queries hand the tree a holder object to fill, then wait
 * with joinSync before reading it. Element, update, query and transaction calls build anonymous
 * Async* subclasses whose requestAsync starts the tree job; run then waits for it, with or without
 * a time limit. Insert, delete, join and similar calls return a token or Sync through perhapsJoin.
 * The shared defaultAsyncTimeout sends every untimed async call to its timed variant whenever it
 * is positive.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.quasar.DBaseImpl;
import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.db.tree.ElementVisitor;
import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.db.tree.ForkJoinScheduler;
import co.paralleluniverse.db.tree.Scheduler.Job;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;
import co.paralleluniverse.spacebase.ElementAndBounds;
import co.paralleluniverse.spacebase.RTree;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialJoinVisitor;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialSetVisitor;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialTransaction;
import co.paralleluniverse.spacebase.SpatialVisitor;
import co.paralleluniverse.strands.Strand;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import jsr166e.ForkJoinTask;

class SpaceBaseImpl<R, T> extends DBaseImpl<R, T> implements SpaceBase<T> {
    /**
     * A value of zero or below means no default limit, and -1 is the starting value. It is
     * volatile so a setter on one strand is seen by others. Each untimed method reads it once into
     * a local, so the positive check and the timed call use the same value.
     */
    private volatile long defaultAsyncTimeout = -1L;
    /**
     * This is the same tree given to super. It is kept with its RTree type for the spatial calls,
     * and joins read it directly from another instance.
     */
    private final RTree<T, R> tree;
    /**
     * The scheduler's limit on pending jobs is copied once at construction. Zero or below turns
     * backpressure off.
     */
    private final int queueBackpressure;

    public SpaceBaseImpl(RTree<T, R> tree) {
        super(tree);
        this.tree = tree;
        this.queueBackpressure = getScheduler().getQueueBackpressure();
    }

    /**
     * These overrides only call super. Because they are declared in this package, protected
     * members become reachable from other classes in co.paralleluniverse.spacebase.quasar, which a
     * protected member inherited from another package would not be.
     */
    @Override
    protected Sync perhapsJoin(Sync sync) throws SuspendExecution {
        return super.perhapsJoin(sync);
    }

    @Override
    protected void joinSync(Sync sync) throws SuspendExecution {
        super.joinSync(sync);
    }

    @Override
    protected void joinSync(Job<R> job) throws SuspendExecution {
        super.joinSync(job);
    }

    /**
     * Only fibers are slowed; threads, and the case where the limit is off, return at once. With a
     * limit of 100, the fiber sleeps in 5 ms steps while more than 1000 jobs are pending, then in
     * 1 ms steps while more than 100 are. An interrupt ends both loops, and the caught
     * InterruptedException is dropped, so the method simply returns.
     */
    void applyBackpressure() throws SuspendExecution {
        if (queueBackpressure <= 0 || Fiber.currentFiber() == null)
            return;
        // back off coarsely while far over the limit, then finely until the queue drops below it
        try {
            while (!Strand.interrupted() && queueBackpressure > 0 && getScheduler().numPending() > 10 * queueBackpressure)
                Strand.sleep(5);
            while (!Strand.interrupted() && queueBackpressure > 0 && getScheduler().numPending() > queueBackpressure)
                Strand.sleep(1);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Waits for the token to finish only when there is no current transaction, this instance is
     * not async and the caller is not on a fork-join pool thread. In every other case the token
     * comes back possibly still pending. The same token is returned either way. An interrupt
     * during the wait is rethrown wrapped in a RuntimeException.
     */
    SpatialToken perhapsJoin(SpatialToken token) {
        if (getScheduler().getCurrentTransactionState() == null && !isAsync() && !ForkJoinTask.inForkJoinPool()) {
            try {
                token.join();
                return token;
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        } else
            return token;
    }

    /**
     * This delegates only, so that this package can reach the method, just as the overrides above
     * do.
     */
    @Override
    protected void setCurrentBlock(Job<R> job) {
        super.setCurrentBlock(job);
    }

    /**
     * Only this class is accepted, because the two-SpaceBase joins cast the argument and read its
     * private tree field. The name is used only in the error message.
     */
    private static void validateRTree(SpaceBase dBase, String name) {
        if (!(dBase instanceof SpaceBaseImpl))
            throw new IllegalArgumentException("Argument " + name + " is not a compatible SpaceBase");
    }

    @Override
    public RTree<T, R> getTree() {
        return tree;
    }

    @Override
    protected FlightRecorder getFlightRecorder() {
        return getScheduler().getFlightRecorder();
    }

    /**
     * Marked final so the scheduler type seen by this class and by applyBackpressure cannot be
     * changed again by a subclass.
     */
    @Override
    protected final ForkJoinScheduler<R, ?> getScheduler() {
        return super.getScheduler();
    }

    @Override
    public void setDefaultTimeoutMillis(long timeout) {
        this.defaultAsyncTimeout = timeout;
    }

    @Override
    public long getDefaultTimeoutMillis() {
        return defaultAsyncTimeout;
    }

    @Override
    public int size() throws SuspendExecution {
        // The tree job writes the count into this holder. joinSync waits for that job, so get()
        // reads the final value.
        final AtomicInteger counter = new AtomicInteger();
        joinSync(tree.size(counter));
        return counter.get();
    }

    public int height() throws SuspendExecution {
        final AtomicInteger result = new AtomicInteger();
        joinSync(tree.height(result));
        return result.get();
    }

    public AABB totalBounds() throws SuspendExecution {
        // The holder is sized to the tree's dimensions before the job fills it in. The result is
        // read only after joinSync returns.
        final AABB result = AABB.create(tree.getDimensions());
        joinSync(tree.totalBounds(result));
        return result;
    }

    public void clear() throws SuspendExecution {
        // The wait ensures the tree is empty when clear returns.
        joinSync(tree.clear());
    }

    /**
     * Like getElement and contains, this reads the tree directly, without scheduling a job or
     * waiting.
     */
    @Override
    public AABB getBounds(SpatialToken token) {
        return tree.getBounds(token);
    }

    @Override
    @Deprecated
    public ElementAndBounds<T> getElement(SpatialToken token) {
        return tree.getElement(token);
    }

    @Override
    public boolean contains(SpatialToken token) {
        return tree.contains(token);
    }

    /**
     * When a default timeout is set, the call goes to the timed overload. Its TimeoutException is
     * wrapped in a RuntimeException so that this signature stays the same. Otherwise the read
     * waits with no limit. The fiber argument of requestAsync is not used; the tree job only needs
     * the visitor that the async op supplies.
     */
    @Override
    public Element<T> readElement(final SpatialToken token) throws InterruptedException, SuspendExecution {
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0) {
            try {
                return readElement(token, defaultTimeout, MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }
        }

        return new AsyncSpatialElementVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, ElementVisitor<T> visitor) {
                return tree.readElement(token, visitor);
            }
        }.run();
    }

    @Override
    public Element<T> readElement(final SpatialToken token, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        return new AsyncSpatialElementVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, ElementVisitor<T> visitor) {
                return tree.readElement(token, visitor);
            }
        }.run(timeout, unit);
    }

    @Override
    public Element<T> writeElement(final SpatialToken token) throws InterruptedException, SuspendExecution {
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0) {
            try {
                return writeElement(token, defaultTimeout, MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }
        }

        return new AsyncSpatialElementVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, ElementVisitor<T> visitor) {
                return tree.writeElement(token, visitor);
            }
        }.run();
    }

    @Override
    public Element<T> writeElement(final SpatialToken token, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        return new AsyncSpatialElementVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, ElementVisitor<T> visitor) {
                return tree.writeElement(token, visitor);
            }
        }.run(timeout, unit);
    }

    @Override
    public ElementUpdater1<T> update(final SpatialToken token) throws InterruptedException, SuspendExecution {
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0) {
            try {
                return update(token, defaultTimeout, MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }
        }

        return new AsyncSpatialModifyingVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, SpatialModifyingVisitor<T> visitor) {
                return tree.update(token, visitor);
            }
        }.run();
    }

    @Override
    public ElementUpdater1<T> update(final SpatialToken token, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        return new AsyncSpatialModifyingVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, SpatialModifyingVisitor<T> visitor) {
                return tree.update(token, visitor);
            }
        }.run(timeout, unit);
    }

    @Override
    public ResultSet<T> query(final SpatialQuery<? super T> query) throws InterruptedException, SuspendExecution {
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0) {
            try {
                return query(query, defaultTimeout, MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }
        }
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, SpatialSetVisitor<T> visitor) {
                return tree.query(query, visitor, (FailureListener) visitor);
            }
        }.run();
    }

    @Override
    public ResultSet<T> query(final SpatialQuery<? super T> query, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, SpatialSetVisitor<T> visitor) {
                return tree.query(query, visitor, (FailureListener) visitor);
            }
        }.run(timeout, unit);
    }

    @Override
    public ResultSet<T> queryForUpdate(final SpatialQuery<? super T> queryForRead, final SpatialQuery<? super T> queryForUpdate, final boolean atomic) throws InterruptedException, SuspendExecution {
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0) {
            try {
                return queryForUpdate(queryForRead, queryForUpdate, atomic, defaultTimeout, MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }
        }
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, SpatialSetVisitor<T> visitor) {
                return tree.queryForUpdate(queryForRead, queryForUpdate, atomic, visitor, (FailureListener) visitor);
            }
        }.run();
    }

    @Override
    public ResultSet<T> queryForUpdate(final SpatialQuery<? super T> queryForRead, final SpatialQuery<? super T> queryForUpdate, final boolean atomic, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, SpatialSetVisitor<T> visitor) {
                return tree.queryForUpdate(queryForRead, queryForUpdate, atomic, visitor, (FailureListener) visitor);
            }
        }.run(timeout, unit);
    }

    @Override
    public ResultSet<T> transaction(final BoundedSpatialQuery<? super T> query) throws InterruptedException, SuspendExecution {
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0) {
            try {
                return transaction(query, defaultTimeout, MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }
        }
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, SpatialSetVisitor<T> visitor) {
                return tree.transaction(query, visitor, (FailureListener) visitor);
            }
        }.run();
    }

    @Override
    public ResultSet<T> transaction(final BoundedSpatialQuery<? super T> query, long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, SpatialSetVisitor<T> visitor) {
                return tree.transaction(query, visitor, (FailureListener) visitor);
            }
        }.run(timeout, unit);
    }

    @Override
    public StoreUpdater1<T> transaction() throws InterruptedException, SuspendExecution {
        final long defaultTimeout = defaultAsyncTimeout;
        if (defaultTimeout > 0) {
            try {
                return transaction(defaultTimeout, MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RuntimeException(e);
            }
        }
        verifyNotInBlock();
        return new AsyncSpatialTransaction<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, SpatialTransaction<T> transaction) {
                return tree.transaction(transaction);
            }
        }.run();
    }

    @Override
    public StoreUpdater1<T> transaction(long timeout, TimeUnit unit) throws TimeoutException, InterruptedException, SuspendExecution {
        verifyNotInBlock();
        return new AsyncSpatialTransaction<T>(this) {
            @Override
            protected Job<?> requestAsync(Fiber fiber, SpatialTransaction<T> transaction) {
                return tree.transaction(transaction);
            }
        }.run(timeout, unit);
    }

    @Override
    public SpatialToken find(T obj, AABB bounds) {
        // The returned token may still be pending, as explained for perhapsJoin; null when not found.
        final SpatialToken token = tree.find(obj, bounds);
        return token != null ? perhapsJoin(token) : null;
    }

    @Override
    public SpatialToken insert(T obj, AABB bounds) {
        return perhapsJoin(tree.insert(obj, bounds));
    }

    @Override
    public SpatialToken insert(Transactional<? extends T> obj, AABB bounds) throws SuspendExecution {
        return perhapsJoin(tree.insert(obj, bounds));
    }

    @Override
    public Sync delete(SpatialToken token) throws SuspendExecution {
        return perhapsJoin(tree.delete(token));
    }

    @Override
    public Sync update(SpatialToken token, AABB newBounds) throws SuspendExecution {
        return perhapsJoin(tree.update(token, newBounds));
    }

    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) throws SuspendExecution {
        return perhapsJoin(tree.query(query, visitor));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution {
        return perhapsJoin(tree.queryForUpdate(query, visitor));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution {
        return perhapsJoin(tree.queryForUpdate(query, atomic, visitor));
    }

    @Override
    public Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) throws SuspendExecution {
        return perhapsJoin(tree.join(query, visitor));
    }

    @Override
    public Sync join(SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) throws SuspendExecution {
        return perhapsJoin(tree.join(region, query, visitor));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) throws SuspendExecution {
        validateRTree(other, "other");
        return perhapsJoin(tree.join(((SpaceBaseImpl) other).tree, query, visitor));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) throws SuspendExecution {
        validateRTree(other, "other");
        return perhapsJoin(tree.join(((SpaceBaseImpl) other).tree, region, query, visitor));
    }

    @Override
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution {
        return perhapsJoin(tree.transaction(query, visitor));
    }
}
