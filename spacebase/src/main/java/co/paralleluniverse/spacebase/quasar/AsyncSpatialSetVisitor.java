/*
 * Adapts a set-returning tree visit to a fiber call: visit() packs the read-only set, the
 * for-update set and this operation into a ResultSet and completes the request, and run() returns
 * that ResultSet to the waiting fiber.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialSetVisitor;

import java.util.Set;

/*package*/ abstract class AsyncSpatialSetVisitor<T> extends AsyncSpaceBaseOp<T, ResultSet<T>, SpatialSetVisitor<T>> implements SpatialSetVisitor<T>, FailureListener {
    AsyncSpatialSetVisitor(SpaceBaseImpl<?, T> base) {
        super(base);
    }

    @Override
    public void visit(Set<T> resultReadOnly, Set<ElementUpdater<T>> resultForUpdate) {
        completed(new ResultSet<T>(resultReadOnly, resultForUpdate, this), fiber);
    }

    @Override
    public ResultSet<T> run() throws RuntimeException, SuspendExecution, InterruptedException {
        return super.run();
    }
}
