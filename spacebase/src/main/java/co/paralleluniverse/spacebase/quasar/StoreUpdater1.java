package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.StoreUpdater;

/**
 * A StoreUpdater whose changes apply when it is closed.
 */
public interface StoreUpdater1<T> extends StoreUpdater<T>, AutoCloseable {
    @Override
    void close() throws SuspendExecution;
}
