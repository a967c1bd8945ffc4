/*
 * Adapts a single-element tree visit to a fiber call: visit() wraps the element and this operation
 * in a CloseableElement and completes the request, so run() resumes the waiting fiber with an
 * Element whose get() returns that element.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.ElementVisitor;

/*package*/ abstract class AsyncSpatialElementVisitor<T> extends AsyncSpaceBaseOp<T, Element<T>, ElementVisitor<T>> implements ElementVisitor<T> {
    AsyncSpatialElementVisitor(SpaceBaseImpl<?, T> base) {
        super(base);
    }

    @Override
    public void visit(T elem) {
        completed(new CloseableElement(elem, this), fiber);
    }

    private static class CloseableElement<T> extends TransactionCloseable implements Element<T> {
        private final T elem;

        public CloseableElement(T elem, AsyncSpatialElementVisitor<T> asyncOp) {
            super(asyncOp);
            this.elem = elem;
        }

        @Override
        public T get() {
            return elem;
        }
    }
}
