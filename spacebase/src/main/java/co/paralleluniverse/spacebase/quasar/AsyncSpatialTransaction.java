/*
 * Adapts a store transaction to a fiber call: the transaction callback run(StoreUpdater) wraps the
 * updater and this operation in a CloseableUpdater and completes the request, so the waiting
 * fiber's run() returns a StoreUpdater1 for inserts, updates and deletes.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialTransaction;
import co.paralleluniverse.spacebase.StoreUpdater;

/*package*/ abstract class AsyncSpatialTransaction<T> extends AsyncSpaceBaseOp<T, StoreUpdater1<T>, SpatialTransaction<T>> implements SpatialTransaction<T> {
    AsyncSpatialTransaction(SpaceBaseImpl<?, T> base) {
        super(base);
    }

    /**
     * Not to be confused with the inherited no-argument run(), which suspends the fiber; this
     * overload is the callback that resumes it.
     */
    @Override
    public void run(StoreUpdater<T> updater) {
        completed(new CloseableUpdater(updater, this), fiber);
    }

    private static class CloseableUpdater<T> extends TransactionCloseable implements StoreUpdater1<T> {
        private final StoreUpdater<T> updater;

        CloseableUpdater(StoreUpdater<T> updater, AsyncSpatialTransaction<T> asyncOp) {
            super(asyncOp);
            this.updater = updater;
        }

        @Override
        public SpatialToken insert(T elem, AABB bounds) {
            return updater.insert(elem, bounds);
        }

        @Override
        public void update(SpatialToken token, AABB newBounds) {
            updater.update(token, newBounds);
        }

        @Override
        public void delete(SpatialToken token) {
            updater.delete(token);
        }
    }
}
