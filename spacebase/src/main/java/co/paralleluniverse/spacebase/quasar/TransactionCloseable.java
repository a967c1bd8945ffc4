/*
 * Adapts an async SpaceBase operation to AutoCloseable, so that try-with-resources closes it by
 * calling that operation's close.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.fibers.SuspendExecution;

class TransactionCloseable implements AutoCloseable {
    private final AsyncSpaceBaseOp<?, ?, ?> asyncOp;

    TransactionCloseable(AsyncSpaceBaseOp<?, ?, ?> asyncOp) {
        this.asyncOp = asyncOp;
    }

    @Override
    public void close() throws SuspendExecution {
        asyncOp.close();
    }
}
