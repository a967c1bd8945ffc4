package co.paralleluniverse.db.tree;

import java.util.Collection;

/**
 * A query that descends the tree: it tests containers and their children, prunes by bounds, tests
 * data elements and, when collecting, gathers the matches. A subtree may be visited by a cheaper
 * clone (possiblyClone).
 */
public abstract class Visit<R, T> extends Scheduler.Operation<R, T> implements Cloneable {
    protected final byte mode;
    protected boolean collect;
    private Collection<Object> collection;

    protected Visit(byte mode, boolean collect) {
        this.mode = mode;
        this.collect = collect;
    }

    public boolean isCollecting() {
        return collect;
    }

    /**
     * Where a collecting visit gathers the matching elements; clones share it.
     */
    public void setCollection(Collection<Object> collection) {
        this.collection = collection;
    }

    /**
     * Tests the node's own box, then schedules every child the query may match, each with the
     * visit (or a cheaper clone) chosen for it.
     */
    @Override
    public void run(Scheduler.Task<R> task, Node<R, T> node) {
        if (queryContainer(task, node).matchesNone())
            return;
        for (int i = 0; i < node.getNumChildren(task); i++) {
            if (node.getChild(task, i) == null)
                continue;
            final QueryResult result = queryContainer(task, node, i);
            if (result.matchesNone())
                continue;
            final Visit<R, T> visit = possiblyClone(result, null);
            if (visit.preCont(task, node, i, LockMode.S))
                task.schedule(node, i, LockMode.S, visit);
        }
    }

    @Override
    public void run(Scheduler.Task<R> task, Data<R, T> data) {
        if (queryData(data))
            visitData(task, data);
    }

    protected abstract boolean isBounded();

    /**
     * Called before the visit continues at child index of node; false skips that child.
     */
    protected boolean preCont(Scheduler.Task<R> task, Node<R, T> node, int index, LockMode lockMode) {
        return true;
    }

    protected void visitData(Scheduler.Task<R> task, Data<R, T> data) {
        if (collect)
            collection.add(data);
    }

    protected Visit<R, T> possiblyClone(QueryResult result, Object args) {
        return this;
    }

    protected abstract QueryResult queryContainer(Scheduler.Task<R> task, Node<R, T> node);

    protected abstract QueryResult queryContainer(Scheduler.Task<R> task, Node<R, T> node, int index);

    protected abstract boolean containsBounds(Node<R, T> node);

    protected abstract boolean containsBounds(Node<R, T> node, int index);

    protected abstract boolean queryData(Data<R, T> data);

    @Override
    protected Visit<R, T> clone() {
        try {
            return (Visit<R, T>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
