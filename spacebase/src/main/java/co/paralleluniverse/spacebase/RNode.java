package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;

/**
 * An R-tree node: each child slot holds a child node or an element, with the child's box. The
 * node's own box is the union of its children's boxes.
 */
public abstract class RNode<R, T> extends Node<R, T> implements AABounded {
    //<editor-fold defaultstate="collapsed" desc="Page">
    ///////////// Page ///////////////////////////////////
    protected abstract void init(AABB aabb, int level);

    protected abstract void reset();

    public abstract int dims();

    protected abstract int M();

    public abstract AABB getChildBounds1(int child);

    public abstract void setChildBound1(int child, AABB aabb);

    public abstract boolean childBoundsContain1(int child, AABB aabb);

    public abstract boolean childBoundsEqual1(int child, AABB aabb);

    public abstract boolean childBoundsIntersect1(int child, AABB aabb);

    public abstract double childBoundsVolume1(int child);

    public abstract double childBoundsVolumeAfterEnlargement1(int child, AABB aabb);

    public abstract boolean isValidChild1(int child);

    protected abstract int insertEntry1(R child, AABB aabb, boolean data);

    protected abstract void setEntry1(int child, R grandChild, AABB aabb, boolean data);

    protected abstract void removeEntry1(int child);

    protected abstract int condenseChildren1();

    protected abstract boolean adjustNode1();

    final int findEntry(R child) {
        return findEntry1(child);
    }

    /**
     * A hint that the given child will be read soon; stores that fetch lines lazily override it.
     */
    protected void prefetch(int child, boolean exclusive, boolean data) {
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Page chains">
    ///////////// Page chains ///////////////////////////////////
    /**
     * The page the right link names, or null. Slot index i of a chain of pages is slot child(i)
     * of page sibling(i); this tree keeps one page per node, so its chains end at the first.
     */
    protected RNode<R, T> getRightNode(Scheduler.Task task) {
        return getRightLink() == null ? null : (RNode<R, T>) task.get(getRightLink());
    }

    protected RNode<R, T> getSibling(Scheduler.Task task, int sibling) {
        RNode<R, T> node = this;
        for (int i = 0; i < sibling; i++)
            node = node.getRightNode(task);
        return node;
    }

    protected int sibling(int index) {
        return index / M();
    }

    protected int child(int index) {
        return index % M();
    }
    //</editor-fold>

    /**
     * Returns the index of the single valid child whose box intersects aabb, provided it is a node
     * (not data) whose box contains aabb; otherwise -1.
     */
    protected int findSingleContainerWithNoOverlaps(Scheduler.Task<R> task, AABB aabb) {
        int found = -1;
        for (int i = 0; i < getNumChildren1(); i++) {
            if (getChild1(i) == null || !isValidChild1(i) || !childBoundsIntersect1(i, aabb))
                continue;
            if (found >= 0 || isData1(i) || !childBoundsContain1(i, aabb))
                return -1;
            found = i;
        }
        return found;
    }

    //<editor-fold defaultstate="collapsed" desc="Tree changes">
    ///////////// Tree changes ///////////////////////////////////
    @Override
    public void insert(Scheduler.Task<R> task, Node<R, T> child) {
        insertEntry1(child.getRef(), ((RNode<R, T>) child).getAABB(), false);
        child.setParent(task, getRef());
        adjustNode1();
    }

    /**
     * Splits this full node: the children with the larger centres, along the axis where the
     * centres spread most, move to a new node, which joins parent (that must have room) after
     * this node's entry at indexInParent.
     */
    @Override
    public void propagateOverflow(Scheduler.Task<R> task, Node<R, T> parent, int indexInParent, boolean force) {
        final int n = getNumChildren1();
        final RNode<R, T> sibling = (RNode<R, T>) task.getTree().createNode(task);
        sibling.setLevel(getLevel());

        int axis = 0;
        double bestSpread = -1;
        for (int dim = 0; dim < dims(); dim++) {
            double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < n; i++) {
                final double c = center(i, dim);
                min = Math.min(min, c);
                max = Math.max(max, c);
            }
            if (max - min > bestSpread) {
                bestSpread = max - min;
                axis = dim;
            }
        }
        final Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++)
            order[i] = i;
        final int ax = axis;
        java.util.Arrays.sort(order, (a, b) -> Double.compare(center(a, ax), center(b, ax)));

        for (int k = n / 2; k < n; k++) {
            final int i = order[k];
            final R child = getChild1(i);
            final boolean data = isData1(i);
            sibling.insertEntry1(child, getChildBounds1(i), data);
            // through the store, which also writes it where other grid nodes read it
            task.getTree().getScheduler().getStore().setParent(child, sibling.getRef());
            removeEntry1(i);
        }
        condenseChildren1();
        adjustNode1();
        sibling.adjustNode1();

        final RNode<R, T> p = (RNode<R, T>) parent;
        p.setChildBound1(indexInParent, getAABB());
        p.insertEntry1(sibling.getRef(), sibling.getAABB(), false);
        sibling.setParent(task, p.getRef());
        p.adjustNode1();
        task.record(1, "RNode", "propagateOverflow", "split %s into %s", getRef(), sibling.getRef());
    }

    private double center(int child, int dim) {
        final AABB b = getChildBounds1(child);
        return (b.min(dim) + b.max(dim)) / 2;
    }

    @Override
    public void postWrite(Scheduler.Task<R> task) {
        adjustNode1();
    }

    @Override
    public void postLockChild(Scheduler.Task<R> task, R child, boolean exclusive) {
    }

    @Override
    public boolean condenseChildren(Scheduler.Task<R> task) {
        final int before = getNumChildren1();
        return condenseChildren1() != before;
    }
    //</editor-fold>
}
