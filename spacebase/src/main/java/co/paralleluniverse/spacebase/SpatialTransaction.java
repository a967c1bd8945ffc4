package co.paralleluniverse.spacebase;

/**
 * Changes made through the updater apply together.
 */
public interface SpatialTransaction<T> {
    void run(StoreUpdater<T> updater);
}
