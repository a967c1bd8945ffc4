package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;

/**
 * An operation of the R-tree: it runs on RNodes and RData, and may have a box.
 */
abstract class SpatialOperation<R, T> extends Scheduler.Operation<R, T> implements AABounded {
    @Override
    public AABB getAABB() {
        return null;
    }

    @Override
    public final void run(Scheduler.Task<R> task, Node<R, T> node) {
        run(task, (RNode<R, T>) node);
    }

    @Override
    public final void run(Scheduler.Task<R> task, Data<R, T> data) {
        run(task, (RData<R, T>) data);
    }

    public abstract void run(Scheduler.Task<R> task, RNode<R, T> node);

    public abstract void run(Scheduler.Task<R> task, RData<R, T> data);
}
