/*
 * Adapts the generic tree visit to spatial R-tree traversal: node and data arguments are cast to
 * RNode and RData, and each container or element test is handed to the SpatialQuery held here.
 * setQuery caches the query's bounds, when it is a BoundedSpatialQuery, and whether it is a
 * FastSpatialQuery. The constructor and possiblyClone therefore both go through setQuery whenever
 * the query changes. Subclasses override the RNode and RData overloads of preCont and visitData,
 * which the final generic overrides dispatch to.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.UserException;
import co.paralleluniverse.db.tree.Visit;

class SpatialVisit<R, T> extends Visit<R, T> implements AABounded {
    private SpatialQuery<? super T> query;
    private AABB bounds;
    /**
     * True when the query is a FastSpatialQuery, so child tests can pass the node and index
     * instead of building the child's bounds.
     */
    private boolean fastQuery;

    SpatialVisit(SpatialQuery<? super T> query, byte mode) {
        this(query, mode, false);
    }

    SpatialVisit(SpatialQuery<? super T> query, byte mode, boolean collect) {
        super(mode, collect);
        setQuery(query);
    }

    private void setQuery(SpatialQuery<? super T> query) {
        this.query = query;

        // Bounds stay null for an unbounded query, which makes isBounded false; the assertion
        // accepts an invalid box only for NONE_QUERY.
        this.fastQuery = query instanceof FastSpatialQuery;
        this.bounds = (query instanceof BoundedSpatialQuery ? ((BoundedSpatialQuery) query).getBounds() : null);

        assert bounds == null || bounds.isValid() || query == SpatialQueries.NONE_QUERY;
    }

    @Override
    public AABB getAABB() {
        return bounds;
    }

    @Override
    protected boolean isBounded() {
        return bounds != null;
    }

    @Override
    protected final boolean preCont(Scheduler.Task<R> t, Node<R, T> node, int index, LockMode lockMode) {
        return preCont(t, (RNode<R, T>) node, index, lockMode);
    }

    /**
     * Hook run on an RNode before child index is handled; the default returns true for every
     * child.
     */
    protected boolean preCont(Scheduler.Task<R> t, RNode<R, T> node, int index, LockMode lockMode) {
        return true;
    }

    @Override
    protected final void visitData(Scheduler.Task<R> t, Data<R, T> dataNode) {
        // In collect mode the generic Visit handles the element; otherwise the RData overload
        // receives it, and that overload does nothing unless a subclass overrides it.
        if (collect)
            super.visitData(t, dataNode);
        else
            visitData(t, (RData<R, T>) dataNode);
    }

    protected void visitData(Scheduler.Task<R> t, RData<R, T> dataNode) {
    }

    @Override
    protected Visit<R, T> possiblyClone(QueryResult result, Object args) {
        SpatialVisit<R, T> visit = (SpatialVisit<R, T>) super.possiblyClone((SpatialQuery.Result) result, args);
        // Once a container answers ALL, the visit below it carries ALL_QUERY instead of the
        // original query; cloning first when super returned this keeps this visit's own query
        // unchanged.
        if (result == SpatialQuery.Result.ALL && query != SpatialQueries.ALL_QUERY) {
            if (visit == this) // then clone
                visit = clone();
            visit.setQuery(SpatialQueries.ALL_QUERY);
        }
        return visit;
    }

    @Override
    protected SpatialQuery.Result queryContainer(Scheduler.Task<R> t, Node<R, T> node) {
        RNode<R, T> rnode = (RNode<R, T>) node;
        // Any Throwable raised by the query is rethrown wrapped in UserException.
        try {
            final SpatialQuery.Result result = query.queryContainer(rnode.getAABB());
            t.record(1, "Visit", "run", "querying node's aabb %s. result: %s", rnode.getAABB(), result);
            return result;
        } catch (Throwable e) {
            throw new UserException(e);
        }
    }

    @Override
    protected SpatialQuery.Result queryContainer(Scheduler.Task<R> t, Node<R, T> node, int index) {
        RNode<R, T> rnode = (RNode<R, T>) node;
        try {
            if (fastQuery)
                return ((FastSpatialQuery) query).queryContainer(rnode, index);
            else
                return query.queryContainer(rnode.getChildBounds1(index));
        } catch (Throwable e) {
            throw new UserException(e);
        }
    }

    @Override
    protected boolean containsBounds(Node<R, T> node) {
        RNode<R, T> rnode = (RNode<R, T>) node;
        // Valid only when isBounded() is true; tests whether the node's box encloses the query
        // box.
        assert bounds != null;
        return rnode.getAABB().contains(bounds);
    }

    @Override
    protected boolean containsBounds(Node<R, T> node, int index) {
        RNode<R, T> rnode = (RNode<R, T>) node;
        assert bounds != null;
        return rnode.childBoundsContain1(index, bounds);
    }

    @Override
    protected boolean queryData(Data<R, T> dataNode) {
        RData<R, T> rdata = (RData<R, T>) dataNode;
        // The element is fetched for read and released through accessDone in the finally block,
        // even when queryElement throws.
        final T elem = rdata.getForRead();
        try {
            return query.queryElement(rdata.getAABB(), elem);
        } finally {
            Data.accessDone(elem);
        }
    }

    @Override
    protected SpatialVisit<R, T> clone() {
        return (SpatialVisit<R, T>) super.clone();
    }

    @Override
    public String toString() {
        return "Visit@" + Integer.toHexString(System.identityHashCode(this)) + " {"
                + "aabb: " + getAABB()
                + " query: " + query
                + " mode: " + mode
                + '}';
    }
}
