/*
 * Bundles several tree operations so they travel down the spatial tree as one unit. The
 * constructor flattens nested composites by one level, sorting their members into bounded ops
 * (those reporting a non-null AABB) and unbounded ops, and merges every bound it sees into one
 * enclosing box. At each node, run executes the unbounded ops, then either re-schedules the whole
 * composite into the single child that holds the box without overlap, or stops descending and runs
 * each bounded op at that node. init, run on data entries and done pass the call on to every
 * stored op.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Scheduler.CompositeOperation;
import co.paralleluniverse.db.tree.Scheduler.Operation;
import co.paralleluniverse.db.tree.Scheduler.Task;

import static co.paralleluniverse.db.tree.LockMode.P;
import static co.paralleluniverse.db.tree.LockMode.X;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An operation consisting of other operations
 */
class Composite<R, T> extends SpatialOperation<R, T> implements CompositeOperation {
    /**
     * Bounded ops, packed with no gaps; its length equals the count from the first constructor
     * pass.
     */
    private final Operation<R, T>[] ops;
    /**
     * Unbounded ops with identity duplicates dropped; filled from the front, so the first null
     * marks the end and every loop over it stops there.
     */
    private final Operation<R, T>[] unboundedOps;
    /**
     * True when this or any nested composite asked for serialization; makes run finalize X-mode
     * locks before the bounded ops run at a node.
     */
    private final boolean serialized;
    /**
     * Union of the bounds seen in the second pass; null exactly when there are no bounded ops, and
     * then run never goes past the unbounded ops.
     */
    private final AABB aabb;

    /**
     * The first pass only counts, so both arrays can be sized exactly; a nested composite adds its
     * full array lengths, trailing nulls included, so unboundedOps may end up longer than needed.
     * Example: A bounded, B unbounded and a composite holding bounded [D] and unbounded [B] give
     * numBounded 2 and numUnbounded 2, ending as ops [A, D] and unboundedOps [B, null].
     */
    Composite(boolean serialized, int dim, Collection<? extends Operation<R, T>> ops) {
        boolean ser = serialized;
        int numBounded = 0;
        int numUnbounded = 0;
        for (Operation<R, T> op : ops) {
            if (op instanceof Composite) {
                final Composite cop = (Composite) op;
                if (cop.ops != null)
                    numBounded += cop.ops.length;
                numUnbounded += cop.unboundedOps != null ? cop.unboundedOps.length : 0;
            } else if (op instanceof AABounded && ((AABounded) op).getAABB() != null)
                numBounded++;
            else
                numUnbounded++;
        }

        this.ops = new Operation[numBounded];
        this.unboundedOps = new Operation[numUnbounded];

        if (numBounded > 0)
            this.aabb = AABB.create(dim);
        else
            this.aabb = null;

        // unboundedOps skips duplicates, so it may end with null entries
        int ib = 0;
        int iub = 0;
        for (Operation<R, T> op : ops) {
            // Any op reporting a non-null bound widens the merged box; a nested composite with a
            // bound must own bounded ops, so aabb was created above.
            final AABB opBound = op instanceof AABounded ? ((AABounded) op).getAABB() : null;
            if (opBound != null)
                aabb.enlarge(opBound);

            if (op instanceof Composite) {
                final Composite cop = (Composite) op;
                // One serialized member makes the whole composite serialized.
                ser |= cop.serialized;

                if (cop.ops != null) {
                    // Bounded members are expected to be distinct; that is checked only by
                    // assertions, unlike the unbounded path below.
                    for (Operation o : cop.ops) {
                        assert !isContained(this.ops, o);
                        this.ops[ib++] = o;
                    }
                }
                if (cop.unboundedOps != null) {
                    for (Operation o : cop.unboundedOps) {
                        if (o == null) // it's compacted
                            break;
                        if (!isContained(this.unboundedOps, o))
                            this.unboundedOps[iub++] = o;
                    }
                }
            } else if (opBound != null) {
                assert !isContained(this.ops, op);
                this.ops[ib++] = op;
            } else if (!isContained(this.unboundedOps, op))
                this.unboundedOps[iub++] = op;
        }
        // Bounded slots are always filled exactly; unbounded slots fall short by the number of
        // skipped duplicates.
        assert ib == numBounded;
        assert iub <= numUnbounded;

        this.serialized = ser;
    }

    Composite(boolean serialized, int dim, Operation<R, T>... ops) {
        this(serialized, dim, Arrays.asList(ops));
    }

    /**
     * Without the flag, the result is serialized only if a nested composite is.
     */
    Composite(int dim, Collection<? extends Operation<R, T>> ops) {
        this(false, dim, ops);
    }

    Composite(int dim, Operation<R, T>... ops) {
        this(false, dim, Arrays.asList(ops));
    }

    @Override
    public AABB getAABB() {
        return aabb;
    }

    /**
     * Builds a new list each call, bounded ops first, so callers can change it without touching
     * this composite's arrays.
     */
    public List<Operation<R, T>> getOps() {
        final List<Operation<R, T>> allOps = new ArrayList<Operation<R, T>>();
        if (ops != null)
            allOps.addAll(Arrays.asList(ops));
        if (unboundedOps != null)
            allOps.addAll(Arrays.asList(unboundedOps));
        return allOps;
    }

    //////////////// Execution ////////////////
    @Override
    public boolean init(Task<R> task) {
        task.record(1, "Composite", "init", "initializing ops");
        if (ops != null) {
            for (Operation<R, T> op : ops) {
                task.record(1, "Composite", "init", "initializing op: %s", op);
                op.init(task);
            }
        }
        if (unboundedOps != null) {
            for (Operation<R, T> op : unboundedOps) {
                if (op == null) // it's compacted
                    break;
                task.record(1, "Composite", "init", "initializing op: %s", op);
                op.init(task);
            }
        }
        // Always reports success, whatever the members' init calls return.
        return true;
    }

    @Override
    public void run(Task<R> task, RNode<R, T> node) {
        // Unbounded ops run at every node the composite reaches, before any decision about
        // descending.
        if (unboundedOps != null) {
            task.record(1, "Composite", "run", "running unbounded ops");
            for (Operation<R, T> op : unboundedOps) {
                if (op == null) // it's compacted
                    break;
                task.record(1, "Composite", "run", "running unbounded op: %s", op);
                op.run(task, node);
            }
        }
        if (aabb != null) {
            // A negative index means no single child contains the box without overlap.
            final int child = findSingleContainerWithNoOverlaps(task, node, aabb);
            // Descend only into an inner node; when the fitting child holds data, or no single
            // child fits, the bounded ops all run at this node instead.
            if (child >= 0 && !node.isData(task, child)) {
                task.record(1, "Composite", "run", "single container - %s. continuing", node.getChild(task, child));
                cont(task, node, child, P); // continue the search down the single container
            } else {
                task.record(1, "Composite", "run", "no single child or child is data - bifurcating at %s, level %s (node %s)", node.getRef(), node.getLevel(), node);
                // Done once, before the loop, so every bounded op runs after the lock change.
                if (serialized) {
                    task.finalizeLock(X); // finalize locks in X mode
                }
                task.record(1, "Composite", "run", "running bounded ops");
                for (Operation<R, T> op : ops) {
                    task.record(1, "Composite", "run", "running bounded op: %s", op);
                    op.run(task, node);
                }
            }
        }
    }

    /**
     * At a data entry every op runs, unbounded first and then bounded, the same order as at a
     * node.
     */
    @Override
    public void run(Task<R> task, RData<R, T> data) {
        if (unboundedOps != null) {
            for (Operation<R, T> op : unboundedOps) {
                if (op == null) // it's compacted
                    break;
                op.run(task, data);
            }
        }
        if (ops != null) {
            for (Operation<R, T> op : ops)
                op.run(task, data);
        }
    }

    /**
     * Hands this same composite to the task for the chosen child and lock mode, instead of running
     * the bounded ops at the current node.
     */
    private void cont(Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
        task.schedule(node, child, lockMode, this);
    }

    /**
     * Package-private and not final; it only delegates to the node's own search.
     */
    int findSingleContainerWithNoOverlaps(Task<R> task, RNode<R, T> node, AABB aabb) {
        return node.findSingleContainerWithNoOverlaps(task, aabb);
    }

    /**
     * Identity search that stops at the first null, relying on the array being filled from the
     * front; a full array is scanned to its end.
     */
    private boolean isContained(Operation<R, T>[] array, Operation<R, T> op) {
        for (Operation<R, T> o : array) {
            if (o == null)
                return false;
            if (o == op)
                return true;
        }
        return false;
    }
    
    /**
     * Same order as init: bounded ops first, then unbounded ones up to the first null.
     */
    @Override
    public void done(Task<R> task) {
        if (ops != null) {
            for (Operation<R, T> op : ops)
                op.done(task);
        }
        if (unboundedOps != null) {
            for (Operation<R, T> op : unboundedOps) {
                if (op == null) // it's compacted
                    break;
                op.done(task);
            }
        }
    }

    @Override
    public String toString() {
        // The identity hash tells apart composites whose contents print the same.
        return "Composite@" + Integer.toHexString(System.identityHashCode(this)) + " {"
                + "aabb: " + getAABB()
                + " ops: " + Arrays.toString(ops)
                + " unboundedOps: " + Arrays.toString(unboundedOps)
                + " serialized: " + serialized
                + '}';
    }
}
