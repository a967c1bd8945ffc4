/*
 * Adapts a modifying tree visit to a fiber call: visit() wraps the supplied ElementUpdater and
 * this operation in a CloseableUpdater and completes the request, so run() hands it to the waiting
 * fiber as an ElementUpdater1.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialToken;

/*package*/ abstract class AsyncSpatialModifyingVisitor<T> extends AsyncSpaceBaseOp<T, ElementUpdater1<T>, SpatialModifyingVisitor<T>> implements SpatialModifyingVisitor<T> {
    AsyncSpatialModifyingVisitor(SpaceBaseImpl<?, T> base) {
        super(base);
    }

    @Override
    public void visit(ElementUpdater<T> entry) {
        completed(new CloseableUpdater(entry, this), fiber);
    }

    /**
     * Left empty: the result reaches the fiber only through visit().
     */
    @Override
    public void done() {
    }

    /**
     * Forwards elem, token, delete and update unchanged to the wrapped updater; its only addition
     * is the tie to the operation through TransactionCloseable.
     */
    private static class CloseableUpdater<T> extends TransactionCloseable implements ElementUpdater1<T> {
        private final ElementUpdater<T> updater;

        public CloseableUpdater(ElementUpdater<T> updater, AsyncSpatialModifyingVisitor<T> asyncOp) {
            super(asyncOp);
            this.updater = updater;
        }

        @Override
        public T elem() {
            return updater.elem();
        }

        @Override
        public SpatialToken token() {
            return updater.token();
        }

        @Override
        public void delete() {
            updater.delete();
        }

        @Override
        public void update(AABB newBounds) {
            updater.update(newBounds);
        }
    }
}
