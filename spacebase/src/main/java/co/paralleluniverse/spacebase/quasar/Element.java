package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.fibers.SuspendExecution;

/**
 * Returned from the read and write element API methods.
 * Can be used to exclusively read or write a particular element respectively.
 *
 * @param <T> the element type
 */
public interface Element<T> extends AutoCloseable {
    /**
     * Returns the element
     */
    T get();

    /**
     * Closes the transaction.
     */
    @Override
    void close() throws SuspendExecution;
}
