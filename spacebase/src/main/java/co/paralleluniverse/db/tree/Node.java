package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Debug;

/**
 * An inner tree node: up to M child refs, each with a data bit (the child is an element rather
 * than a node), a level (0 = leaf), a parent ref and a right link. Methods ending in 1 work on one
 * page; the others take the task and work on the logical node.
 */
public abstract class Node<R, T> extends AbstractReferencedObject<R> {
    //<editor-fold defaultstate="collapsed" desc="Page access">
    ///////////// Page access ///////////////////////////////////
    public abstract R getChild1(int i);

    public abstract void setChild1(int i, R r);

    public abstract boolean isData1(int i);

    public abstract int getNumChildren1();

    public abstract int getLevel();

    public abstract void setLevel(int level);

    public abstract R getParent();

    protected abstract void setParent(R parent);

    public abstract R getRightLink();

    public abstract void setRightLink(R rightLink);

    protected abstract int findEntry1(R r);

    public void verifyInvariants(Scheduler.Task<R> task, R parent, Object boundsInParent, boolean postWrite) {
        assert parent == null || parent.equals(getParent()) : "parent of " + getRef() + " is " + getParent() + " and not " + parent;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Logical node">
    ///////////// Logical node ///////////////////////////////////
    public int getNumChildren(Scheduler.Task<R> task) {
        return getNumChildren1();
    }

    public boolean isData(Scheduler.Task<R> task, int i) {
        return isData1(i);
    }

    public R getChild(Scheduler.Task<R> task, int i) {
        return getChild1(i);
    }

    public boolean isDataOnly(Scheduler.Task<R> task) {
        for (int i = 0; i < getNumChildren(task); i++) {
            if (getChild(task, i) != null && !isData(task, i))
                return false;
        }
        return true;
    }

    public void setParent(Scheduler.Task<R> task, R parent) {
        if (Debug.isDebug())
            task.record(1, "Node", "setParent", "setting parent of %s to %s", getRef(), parent);
        setParent(parent);
    }

    protected Object getChildInfoForVerification1(int child) {
        return getChild1(child);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Tree changes">
    ///////////// Tree changes ///////////////////////////////////
    /**
     * Adds a child node (held X by the task) to this node.
     */
    public abstract void insert(Scheduler.Task<R> task, Node<R, T> child);

    /**
     * Splits this overflowing node, adding the new node to parent next to indexInParent.
     */
    public abstract void propagateOverflow(Scheduler.Task<R> task, Node<R, T> parent, int indexInParent, boolean force);

    /**
     * Called after this node was changed, before its changes are seen by others.
     */
    public abstract void postWrite(Scheduler.Task<R> task);

    public void beforeUnlockX(Scheduler.Task<R> task) {
    }

    /**
     * Called after child (one of this node's children) has been locked by the task.
     */
    public abstract void postLockChild(Scheduler.Task<R> task, R child, boolean exclusive);

    /**
     * Removes emptied and deleted children; returns whether anything changed.
     */
    public abstract boolean condenseChildren(Scheduler.Task<R> task);
    //</editor-fold>

    /**
     * Iterates over the children of a logical node, page by page.
     */
    public static interface Iterator<R, T> {
        boolean hasNext();

        R next();

        Node<R, T> node();

        int child();
    }
}
