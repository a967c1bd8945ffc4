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

    public abstract boolean childBoundsIntersect1(int child, AABB aabb);

    public abstract double childBoundsVolume1(int child);

    public abstract double childBoundsVolumeAfterEnlargement1(int child, AABB aabb);

    public abstract boolean isValidChild1(int child);

    protected abstract int insertEntry1(R child, AABB aabb, boolean data);

    protected abstract void setEntry1(int child, R grandChild, AABB aabb, boolean data);

    protected abstract void removeEntry1(int child);

    protected abstract int condenseChildren1();

    protected abstract boolean adjustNode1();

    /**
     * A hint that the given child will be read soon; stores that fetch lines lazily override it.
     */
    protected void prefetch(int child, boolean exclusive, boolean data) {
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
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    @Override
    public void propagateOverflow(Scheduler.Task<R> task, Node<R, T> parent, int indexInParent, boolean force) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    @Override
    public void postWrite(Scheduler.Task<R> task) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    @Override
    public void postLockChild(Scheduler.Task<R> task, R child, boolean exclusive) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }

    @Override
    public boolean condenseChildren(Scheduler.Task<R> task) {
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
    }
    //</editor-fold>
}
