/*
 * Walks a tree from a node downward. On a node, run schedules a clone of this operation for each
 * non-null child, giving each clone its own arg; on a data leaf, run hands the leaf to visitData.
 * Subclasses override visitData and createArgForChild, and the shallow clone carries mode and all
 * other fields along.
 */
package co.paralleluniverse.db.tree;

/**
 * Visits every node and element. Each child is visited with an arg made by createArgForChild,
 * which getArg returns there.
 */
public class VisitAll<R, T> extends Scheduler.Operation<R, T> implements Cloneable {
    protected final byte mode;
    private Object arg;

    public VisitAll(byte mode) {
        this.mode = mode;
    }

    protected Object getArg() {
        return arg;
    }

    @Override
    public void run(Scheduler.Task<R> task, Node<R, T> node) {
        for (int i = 0; i < node.getNumChildren(task); i++) {
            // Null children are skipped, so no task is scheduled for them.
            if (node.getChild(task, i) == null)
                continue;
            // Each child gets its own copy because arg differs per child.
            final VisitAll<R, T> visit = clone();
            visit.arg = createArgForChild(task, node, i);
            task.schedule(node, i, LockMode.S, visit);
        }
    }

    @Override
    public void run(Scheduler.Task<R> task, Data<R, T> data) {
        visitData(task, data);
    }

    protected void visitData(Scheduler.Task<R> task, Data<R, T> data) {
    }

    protected Object createArgForChild(Scheduler.Task<R> task, Node<R, T> node, int child) {
        return null;
    }

    @Override
    protected VisitAll<R, T> clone() {
        try {
            return (VisitAll<R, T>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
