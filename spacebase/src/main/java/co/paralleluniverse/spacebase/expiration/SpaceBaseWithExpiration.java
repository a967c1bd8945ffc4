/*
 * Wraps another SpaceBase, forwarding each interface call to it unchanged, and adds optional
 * time-to-live bookkeeping on top. The TTL overloads of insert and update, and updateTimeToLive,
 * first run the base operation. They then record a DelayedToken in a BlockingQueue supplied at
 * construction. Subclasses provide the clock through currentTime and clockTimeUnit, and can reach
 * the queue through getExpirationQueue. DelayedToken implements Delayed, ordering entries by
 * absolute expiration time in clock units, while its equality depends only on the token, so a
 * token's existing entry can be found and removed when its time to live changes.
 */
package co.paralleluniverse.spacebase.expiration;

import co.paralleluniverse.db.api.Sync;
import co.paralleluniverse.db.api.Transactional;
import co.paralleluniverse.db.tree.ElementVisitor;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;
import co.paralleluniverse.spacebase.ElementAndBounds;
import co.paralleluniverse.spacebase.SpaceBase;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialJoinVisitor;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialSetVisitor;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialTransaction;
import co.paralleluniverse.spacebase.SpatialVisitor;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A SpaceBase wrapper the provides time to live for elements.
 * Concrete classes must provide the clock for this SpaceBase.
 * A time to live of 0 means that the element will not expire.
 *
 */
public abstract class SpaceBaseWithExpiration<T> implements SpaceBase<T> {
    private final SpaceBase<T> base;
    /**
     * Holds DelayedToken entries matched by token equality; within this class entries leave it
     * only through updateExpiration's remove.
     */
    private final BlockingQueue<DelayedToken> expirationQueue;

    SpaceBaseWithExpiration(SpaceBase<T> base, BlockingQueue<DelayedToken> expirationQueue) {
        this.base = base;
        this.expirationQueue = expirationQueue;
    }

    @Override
    public void shutdown() {
        base.shutdown();
    }

    /**
     * The element is inserted first so the returned token can be queued; a time to live of 0 or
     * less, or a null unit, leaves it with no expiration entry.
     */
    public SpatialToken insert(T elem, AABB aabb, long timeToLive, TimeUnit unit) {
        final SpatialToken token = insert(elem, aabb);
        if (timeToLive > 0 && unit != null)
            addExpiration(token, timeToLive, unit);
        return token;
    }

    public SpatialToken insert(Transactional<? extends T> elem, AABB aabb, long timeToLive, TimeUnit unit) {
        final SpatialToken token = insert(elem, aabb);
        if (timeToLive > 0 && unit != null)
            addExpiration(token, timeToLive, unit);
        return token;
    }

    /**
     * Unlike insert, the queue is always touched here: any old entry for the token is removed, so
     * passing 0 clears an existing expiration.
     */
    public Sync update(SpatialToken token, AABB newAABB, long timeToLive, TimeUnit unit) {
        final Sync sync = update(token, newAABB);
        updateExpiration(token, timeToLive, unit);
        return sync;
    }

    public void updateTimeToLive(SpatialToken token, long timeToLive, TimeUnit unit) {
        updateExpiration(token, timeToLive, unit);
    }

    /**
     * Current reading of the subclass's clock, in the unit returned by clockTimeUnit; every
     * expiration time and delay here is computed in those units.
     */
    protected abstract long currentTime();

    protected abstract TimeUnit clockTimeUnit();

    protected BlockingQueue<DelayedToken> getExpirationQueue() {
        return expirationQueue;
    }

    private void addExpiration(SpatialToken token, long ttl, TimeUnit unit) {
        // The entry's absolute deadline is fixed at this moment; for example, a clock at 1000 ms
        // and a ttl of 2 SECONDS give an expirationTime of 3000.
        expirationQueue.add(new DelayedToken(currentTime(), token, ttl, unit));
    }

    private void updateExpiration(SpatialToken token, long ttl, TimeUnit unit) {
        // A null unit is replaced by the clock unit so the probe can still be built; a probe made
        // with a null unit is used only as a removal key and is never queued.
        final DelayedToken dt = new DelayedToken(currentTime(), token, ttl, unit != null ? unit : clockTimeUnit());
        // remove matches through equals, which compares tokens only, so the old entry goes
        // whatever its deadline was.
        expirationQueue.remove(dt);
        if (ttl > 0 && unit != null) // don't allow time to live of 0
            expirationQueue.add(dt);
    }

    /**
     * Non-static inner class: it reads the enclosing instance's clock, so its deadlines are
     * measured by the SpaceBase that created it.
     */
    protected class DelayedToken implements Delayed {
        public final SpatialToken token;
        private final long expirationTime;

        public DelayedToken(long currentTime, SpatialToken token, long delay, TimeUnit unit) {
            this.token = token;
            // convert turns delay into clock units; 2 SECONDS becomes 2000 when the clock counts
            // milliseconds.
            this.expirationTime = currentTime + clockTimeUnit().convert(delay, unit);
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Remaining time, recomputed on each call from the live clock; it reaches zero or goes
            // negative once the deadline passes, e.g. deadline 3000 at time 2500 gives 500 ms.
            return unit.convert(expirationTime - currentTime(), clockTimeUnit());
        }

        @Override
        public int compareTo(Delayed o) {
            // Only the sign of the difference is returned, because casting a long delta to int
            // could flip its sign; o must be a DelayedToken or the cast fails.
            final long delta = expirationTime - ((DelayedToken) o).expirationTime;
            if (delta == 0)
                return 0;
            else
                return (delta > 0 ? 1 : -1);
        }

        @Override
        public int hashCode() {
            int hash = 3;
            // Hashes only the token, matching equals, so queue lookups by token agree with
            // hashing.
            hash = 53 * hash + Objects.hashCode(this.token);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final DelayedToken other = (DelayedToken) obj;
            if (!Objects.equals(this.token, other.token)) {
                return false;
            }
            return true;
        }

    }

    /**
     * The methods from here on forward directly to base; the two-argument insert and update, and
     * delete, neither add nor remove expiration entries.
     */
    @Override
    public String getName() {
        return base.getName();
    }

    @Override
    public void setCurrentThreadAsynchronous(boolean value) {
        base.setCurrentThreadAsynchronous(value);
    }

    @Override
    public boolean isCurrentThreadAsynchronous() {
        return base.isCurrentThreadAsynchronous();
    }

    @Override
    public void joinAllPendingOperations() throws InterruptedException {
        base.joinAllPendingOperations();
    }

    @Override
    public int size() {
        return base.size();
    }

    @Override
    public boolean contains(SpatialToken token) {
        return base.contains(token);
    }

    @Override
    public AABB getBounds(SpatialToken token) {
        return base.getBounds(token);
    }

    @Override
    public void readElement(SpatialToken token, ElementVisitor<T> visitor) {
        base.readElement(token, visitor);
    }

    @Override
    public void writeElement(SpatialToken token, ElementVisitor<T> visitor) {
        base.writeElement(token, visitor);
    }

    @Override
    @Deprecated
    public ElementAndBounds<T> getElement(SpatialToken token) {
        return base.getElement(token);
    }

    @Override
    public SpatialToken insert(T elem, AABB aabb) {
        return base.insert(elem, aabb);
    }

    @Override
    public SpatialToken insert(Transactional<? extends T> elem, AABB aabb) {
        return base.insert(elem, aabb);
    }

    @Override
    public Sync update(SpatialToken token, AABB newAABB) {
        return base.update(token, newAABB);
    }

    @Override
    public Sync update(SpatialToken token, SpatialModifyingVisitor<T> visitor) {
        return base.update(token, visitor);
    }

    @Override
    public Sync delete(SpatialToken token) {
        return base.delete(token);
    }

    @Override
    public SpatialToken find(T elem, AABB aabb) {
        return base.find(elem, aabb);
    }

    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) {
        return base.query(query, visitor);
    }

    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor) {
        return base.query(query, visitor);
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor) {
        return base.queryForUpdate(query, atomic, visitor);
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return base.queryForUpdate(query, visitor);
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> queryForRead, SpatialQuery<? super T> queryForUpdate, boolean atomic, SpatialSetVisitor<? super T> visitor) {
        return base.queryForUpdate(queryForRead, queryForUpdate, atomic, visitor);
    }

    @Override
    public Sync transaction(SpatialTransaction<? super T> transaction) {
        return base.transaction(transaction);
    }

    @Override
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return base.transaction(query, visitor);
    }

    @Override
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor) {
        return base.transaction(query, visitor);
    }

    @Override
    public Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return base.join(query, visitor);
    }

    @Override
    public Sync join(SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return base.join(region, query, visitor);
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        return base.join(other, query, visitor);
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        return base.join(other, region, query, visitor);
    }

    @Override
    public Collection<Object> createCollection() {
        return base.createCollection();
    }

}
