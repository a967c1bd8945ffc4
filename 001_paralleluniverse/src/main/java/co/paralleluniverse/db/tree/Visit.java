package co.paralleluniverse.db.tree;

/**
 * A query that descends the tree: it tests containers and their children, prunes by bounds, tests
 * data elements and, when collecting, gathers the matches. A subtree may be visited by a cheaper
 * clone (possiblyClone).
 */
public abstract class Visit<R, T> extends Scheduler.Operation<R, T> implements Cloneable {
    protected final byte mode;
    protected boolean collect;

    protected Visit(byte mode, boolean collect) {
        this.mode = mode;
        this.collect = collect;
    }

    public boolean isCollecting() {
        return collect;
    }

    protected abstract boolean isBounded();

    /**
     * Called before the visit continues at child index of node; false skips that child.
     */
    protected boolean preCont(Scheduler.Task<R> task, Node<R, T> node, int index, LockMode lockMode) {
        return true;
    }

    protected void visitData(Scheduler.Task<R> task, Data<R, T> data) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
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
