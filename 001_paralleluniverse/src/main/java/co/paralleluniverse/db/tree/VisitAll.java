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
        throw new UnsupportedOperationException("Not yet implemented: the tree engine");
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
}
