package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.ElementUpdater;

/**
 * An ElementUpdater that ends its transaction when closed.
 */
public interface ElementUpdater1<T> extends ElementUpdater<T>, AutoCloseable {
    @Override
    void close() throws SuspendExecution;
}
